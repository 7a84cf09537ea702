/*
 * Shows the details screen for one group or class and lets the current user join, leave, rename
 * it, edit its description, change its cover image, toggle do-not-disturb and set grade or campus.
 * Data comes either from JSON strings in the fragment arguments (parsed in onCreate and bound in
 * onActivityCreated) or, when only an id is given, from the local cache, a loader and network
 * queries whose replies arrive in onLoadFinished and onMessageReceived. Clicks go through onClick
 * to edit activities, option dialogs or requests. Dialog choices land in onItemSelected, and
 * activity results chain image pick or capture, then crop, then upload. Fields such as groupType,
 * groupNumber, editable and memberInfo are set early and read by every later handler.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo;
import cn.soldalix.groups.extend.school.ui.view.EduStartSelector;
import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.ItemDetailLoader;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.EditGroupInfoField;
import cn.soldalix.groups.ui.GroupManagers;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.SelectSchoolList;
import cn.soldalix.groups.ui.UserInfoInGroup;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ManagerAvatarsBar;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.util.FileUtils;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.ImageIntents;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own loader callback, click listener, picker listener and options-dialog listener,
 * so each callback tells its sources apart by view id, dialog identity, item code or response
 * type.
 */
public final class GroupInfoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, PickerBase.PickerListener, OptionsDialog.OnItemSelectedListener {

    /**
     * Stores the four values under the keys onCreate reads back. groupInfo and relationInfo are
     * JSON text and may be null or empty; without groupInfo the fragment loads the group by
     * groupId instead.
     */
    public static GroupInfoFragment newInstance(String groupId, String groupInfo, String relationInfo, boolean fromSearch) {
        GroupInfoFragment f = new GroupInfoFragment();
        Bundle args = new Bundle(4);
        args.putString("group_id", groupId);
        args.putString("group_info_string", groupInfo);
        args.putString("relation_info_string", relationInfo);
        args.putBoolean("from_search", fromSearch);
        f.setArguments(args);
        return f;
    }

    /**
     * Shows the group cover; tapping it opens the image viewer.
     */
    private ImageView avatarView;
    private View joinButton;
    /**
     * Row that starts a cover change; it is made non-clickable when the user may not edit.
     */
    private View userAvatarView;
    private View avatarArrow;
    private TextView groupNameKey;
    private TextView groupNumberKey;
    private TextView groupIdView;
    private TextView groupNameView;
    private TextView groupDescView;
    private TextView membersCountView;
    private TextView schoolNameView;
    private TextView myNicknameView;
    private TextView nicknameKey;
    private TextView vitalityKey;
    private View schoolNameRow;
    private View campusRow;
    private View eduDateRow;
    private TextView campusNameView;
    private TextView eduDateView;
    private ManagerAvatarsBar managerAvatarsBar;
    private View disturbOnLayout;
    private CheckBox disturbOnCheckBox;
    private View campusClickLayout;
    private ImageView campusArrow;
    private View eduDateLayout;
    private ImageView eduDateArrow;

    /**
     * Id from the arguments, used for edit intents, joining, the manager and member screens, and
     * (parsed as a long) when attaching an uploaded cover.
     */
    private String groupId;
    /**
     * Written only by applyGroupType. "1" selects group labels and any other value class labels;
     * "2" also selects class cover images, the exit-class text and the category query.
     */
    private String groupType;

    /**
     * Taken from groupDetail.getGroupId() or groupInfo.getNumber(). It keys the loader, cache
     * queries and most requests, and must parse as a long in onSelectionConfirmed.
     */
    private String groupNumber;
    /**
     * Cached group row, filled by the cache query in onActivityCreated and replaced by each loader
     * result.
     */
    private DataHelper.Group groupInfo;
    /**
     * Parsed from the arguments; when present, onActivityCreated takes the argument path and never
     * starts the loader.
     */
    private GroupInfo2 groupDetail;
    /**
     * Membership list parsed from the arguments, searched for the current user's relation.
     */
    private List<GroupMember> relations;
    private ArrayList<CategoryResponse.CategoryInfo> eduItems;

    /**
     * Last value passed to loadAvatar; blank makes the image viewer show a bundled default.
     */
    private String avatarUrl;
    /**
     * Menu opened from the title bar; onItemSelected compares dialogs by identity to tell it from
     * avatarMenu.
     */
    private OptionsDialog rightMenu;
    private OptionsDialog avatarMenu;

    private EduStartSelector eduSelector;
    private boolean fromSearch;
    /**
     * True only when the user's relation or member type is "1". It must be set before
     * applyGroupType runs, because that method reads it to decide whether campus and grade can be
     * edited.
     */
    private boolean editable = false;

    /**
     * The first non-null relation for the current user whose status is not "d"; its id is used to
     * leave the group.
     */
    private GroupMember currentRelation;
    /**
     * Latest member row for the current user in this group; it supplies the nickname, the relation
     * id used for leaving, and the user type sent with the do-not-disturb change.
     */
    private DataHelper.GroupStudent memberInfo;
    /**
     * Stored do-not-disturb entries; only the last element is treated as the current setting.
     */
    private ArrayList<DataHelper.Extension> disturbSettings;

    /**
     * File id of the uploaded cover, kept from the 768 response until the 263 response displays
     * and broadcasts it.
     */
    private String avatarFileId;
    /**
     * Kept because FileUtils.getPathFromResult receives the launching intent together with the
     * result data, so the pick, capture and crop steps each replace it before starting.
     */
    private Intent imageIntent;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Returns the layout unattached; the caller decides where it goes.
        return inflater.inflate(R.layout.group_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Looks up views and wires listeners. The edit arrows start hidden and are shown only
        // later, once onActivityCreated knows whether the user may edit.
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, R.string.group_info_title);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        userAvatarView = view.findViewById(R.id.user_avatar);
        avatarArrow = view.findViewById(R.id.avatar_arrow);
        avatarArrow.setVisibility(View.GONE);
        userAvatarView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        groupNameKey = (TextView) view.findViewById(R.id.group_name_key);
        groupNumberKey = (TextView) view.findViewById(R.id.group_number_key);
        groupIdView = (TextView) view.findViewById(R.id.group_id);
        groupNameView = (TextView) view.findViewById(R.id.group_name);
        groupDescView = (TextView) view.findViewById(R.id.group_desc);
        membersCountView = (TextView) view.findViewById(R.id.group_members_count);
        myNicknameView = (TextView) view.findViewById(R.id.group_my_nickname);
        schoolNameRow = view.findViewById(R.id.school_name_layout);
        campusRow = view.findViewById(R.id.campus_layout);
        eduDateRow = view.findViewById(R.id.edu_date_layout);
        campusNameView = (TextView) view.findViewById(R.id.campus_name);
        eduDateView = (TextView) view.findViewById(R.id.group_edu_date);
        schoolNameView = (TextView) view.findViewById(R.id.school_name);

        view.findViewById(R.id.managers_layout).setOnClickListener(this);
        view.findViewById(R.id.members_layout).setOnClickListener(this);
        view.findViewById(R.id.group_nickname_layout).setOnClickListener(this);
        nicknameKey = (TextView) view.findViewById(R.id.group_nickname_key);
        joinButton = view.findViewById(R.id.join);
        joinButton.setOnClickListener(this);
        vitalityKey = (TextView) view.findViewById(R.id.group_vitality_key);
        view.findViewById(R.id.group_vitality_layout).setOnClickListener(this);

        disturbOnLayout = view.findViewById(R.id.disturb_on_layout);
        disturbOnLayout.setOnClickListener(this);
        disturbOnCheckBox = (CheckBox) view.findViewById(R.id.disturb_on);
        disturbOnCheckBox.setOnClickListener(this);

        managerAvatarsBar = (ManagerAvatarsBar) view.findViewById(R.id.manager_avatars);
        eduSelector = (EduStartSelector) view.findViewById(R.id.edu_selector);
        eduSelector.setPickerListener(this);

        // eduDateLayout and campusClickLayout look up the same ids as eduDateRow and campusRow, so
        // each pair refers to one view.
        eduDateLayout = view.findViewById(R.id.edu_date_layout);
        eduDateArrow = (ImageView) view.findViewById(R.id.edu_date_arrow);
        eduDateArrow.setVisibility(View.GONE);
        campusClickLayout = view.findViewById(R.id.campus_layout);
        campusArrow = (ImageView) view.findViewById(R.id.campus_arrow);
        campusArrow.setVisibility(View.GONE);

    }

    /**
     * Narrows the right margin of a value view and shows the R.id.arrow sibling in its parent. The
     * view's layout params must be MarginLayoutParams and the parent must contain that arrow.
     * Callers pass the name and description views despite the parameter name.
     */
    private void showArrow(View userAvatarView) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) userAvatarView.getLayoutParams();
        final Resources res = getResources();
        layoutParams.rightMargin = res.getDimensionPixelSize(R.dimen.pref_item_arrow_value_margin_right);
        userAvatarView.setLayoutParams(layoutParams);
        ((ViewGroup) userAvatarView.getParent()).findViewById(R.id.arrow).setVisibility(View.VISIBLE);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Uses loader id 1 and the groupNumber current at creation; in the cache path groupNumber
        // is still null if the cache had no row.
        String userId = UserInfo.getInstance().getUserId();
        return new ItemDetailLoader(getActivity(), groupId, groupNumber, userId);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * A null result keeps whatever the cache path already bound; a non-null one rebinds the whole
     * screen and re-reads the nickname.
     */
    @Override
    public void onLoadFinished(Loader loader, Object object) {
        if (object != null) {
            groupInfo = (DataHelper.Group) object;
            bindGroupInfo(groupInfo);
            String userId = UserInfo.getInstance().getUserId();
            // The current user id is passed twice, matching the other queryLatest calls here.
            memberInfo = DataHelper.GroupStudent.queryLatest(getActivity(), groupNumber, userId, userId);
            if (memberInfo != null) {
                myNicknameView.setText(StringUtils.nullToEmpty(memberInfo.getName()));
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Recycles menu items and destroys loader 1 so no result arrives after the views are gone,
        // then releases the managers bar.
        super.onDestroyView();
        if (rightMenu != null) {
            rightMenu.recycleItems();
            rightMenu = null;
        }

        getLoaderManager().destroyLoader(1);
        if (managerAvatarsBar != null) {
            managerAvatarsBar.destroy();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null, and onActivityCreated then does nothing but
        // show the join button.
        Bundle data = getArguments();
        if (data != null) {
            groupId = data.getString("group_id");
            String strRelations = data.getString("relation_info_string");
            if (strRelations != null && strRelations.length() > 0) {
                // The type token gives Gson the generic list type. A malformed string is swallowed
                // and leaves relations null, so the screen behaves as if no relations were passed.
                Type type = new ImageListTypeToken(this).getType();
                try {
                    relations = (List) GsonProvider.getGson().fromJson(strRelations, type);
                } catch (Exception e) {
                    // Ignore it.
                }
            }

            // On recreation from saved state with a non-empty relation list, the host activity is
            // finished instead of rebuilding the screen.
            if (savedInstanceState != null && relations != null && !relations.isEmpty()) {
                getActivity().finish();
                return;
            }

            String strGroup = data.getString("group_info_string");
            if (strGroup != null && strGroup.length() > 0) {
                groupDetail = GroupInfo2.parse(strGroup);
            }

            fromSearch = data.getBoolean("from_search", false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Binds from groupDetail when arguments carried it, otherwise from the cache by groupId;
        // then sets membership-dependent buttons and, for classes, loads grade categories.
        super.onActivityCreated(savedInstanceState);
        boolean isGroupMember = false;
        if (groupDetail != null) {
            groupNumber = groupDetail.getGroupId();
            groupIdView.setText(StringUtils.nullToEmpty(groupNumber));
            groupNameView.setText(StringUtils.nullToEmpty(groupDetail.getName()));
            groupDescView.setText(StringUtils.nullToEmpty(groupDetail.getDescription()));
            // A null count is shown as 0.
            int count = groupDetail.getCount() == null ? 0 : groupDetail.getCount();
            membersCountView.setText(getString(R.string.group_info_count_fmt, count));
            campusNameView.setText(StringUtils.nullToEmpty(groupDetail.getCampus()));
            eduDateView.setText(StringUtils.nullToEmpty(groupDetail.getYear()));
            schoolNameView.setText(StringUtils.nullToEmpty(groupDetail.getSchoolName()));

            loadAvatar(groupDetail.getLogo());

            // Example: with relations for the user with statuses "d" and "a", the "d" entry is
            // skipped and the "a" entry becomes currentRelation, making the user a member.
            if (relations != null && !relations.isEmpty()) {
                String uid = UserInfo.getInstance().getUserId();
                for (GroupMember r : relations) {
                    if (r == null) {
                        continue;
                    }
                    if (StringUtils.equalsNullSafe(uid, r.getUserId()) &&
                            !"d".equals(r.getStatus())) {
                        isGroupMember = true;
                        currentRelation = r;
                        break;
                    }
                }
            }
            // Reset first, so only a matching relation of type "1" grants editing.
            editable = false;
            if (currentRelation != null) {
                editable = "1".equals(currentRelation.getType());
            }

            // Runs after campus and grade text are set above, because applyGroupType enables
            // editing only when those texts are blank.
            applyGroupType(groupDetail.getType());

        } else if (!StringUtils.isBlank(groupId)) {
            String userId = UserInfo.getInstance().getUserId();
            // Cache path. A missing row leaves groupNumber null, so the requests below go out with
            // a null number until the loader supplies one.
            groupInfo = DataHelper.Group.queryGroup(getActivity(), CacheContract.G.URI, groupId, userId);
            if (groupInfo != null) {
                groupNumber = groupInfo.getNumber();
                groupIdView.setText(StringUtils.nullToEmpty(groupNumber));
                if (groupNumber != null) {
                    memberInfo = DataHelper.GroupStudent.queryLatest(getActivity(), groupNumber, userId, userId);
                    if (memberInfo != null) {
                        myNicknameView.setText(StringUtils.nullToEmpty(memberInfo.getName()));
                        isGroupMember = true;
                    }
                }
                if(memberInfo != null){
                    editable = "1".equals(memberInfo.getType());
                }
                bindGroupInfo(groupInfo);
            }

            // Loader results later rebind the screen through onLoadFinished; the type-265 query
            // and the managers bar fetch fresh data by group number.
            getLoaderManager().initLoader(1, null, this);
            new GroupManager(getActivity().getApplicationContext()).queryByType(265, groupNumber, userId, new ResponseCallback(this));

            if (managerAvatarsBar != null) {
                managerAvatarsBar.fetchManagers(groupNumber, userId);
            }
        }
        // Non-members get the join button and lose the nickname row. Members get the more menu,
        // except in the TO_B build for groups of type "2".
        if (!isGroupMember) {
            View v = getView();
            if (v != null) {
                v.findViewById(R.id.group_nickname_layout).setVisibility(View.GONE);
            }
            joinButton.setVisibility(View.VISIBLE);
        } else {
            if (AppConfig.appVersion != Versions.TO_B || !"2".equals(groupType)) {
                ViewUtil.showRightImageButton(getView(), R.drawable.ic_more, this);
            }
        }

        // Editors get arrows and click handling on the name and description rows; otherwise the
        // cover-change row stops taking clicks.
        if (editable) {
            showArrow(groupNameView);
            ((View)groupNameView.getParent()).setOnClickListener(this);
            showArrow(groupDescView);
            ((View)groupDescView.getParent()).setOnClickListener(this);
            avatarArrow.setVisibility(View.VISIBLE);
        } else {
            userAvatarView.setClickable(false);
        }
        // For type "2", cached category list "3" fills the grade selector at once. Its timestamp
        // (0 when nothing is cached) goes with the network query, whose 1280 reply replaces the
        // items when it has any.
        if ("2".equals(groupType)) {
            String categoryKey = CategoryRequests.buildCategoryKey(UserInfo.getInstance().getUserId(), "3");
            CategoryResponse categoryResponse =
                    Utility.readCacheJson(getActivity(), UserInfo.getInstance().getUserId(), categoryKey, CategoryResponse.class);
            long ts = 0;
            if (categoryResponse != null) {
                updateEduItems(categoryResponse.getCategorys());
                if (categoryResponse.getTs() != null)
                    ts = categoryResponse.getTs();
            }
            initHandler();
            CategoryRequests req = new CategoryRequests(getActivity().getApplicationContext());
            req.queryCategories(UserInfo.getInstance().getUserId(), ts, "3", new ResponseCallback(this));
        }
    }

    /**
     * Records fileId for the viewer, then picks a class or group default by groupType. A blank id
     * or no network cancels any pending load so a late image cannot replace the default. Otherwise
     * the image is loaded circle-cropped, cached in memory and on disk, with the default shown
     * while loading and on failure.
     */
    private void loadAvatar(String fileId) {
        avatarUrl = fileId;
        int defaultImage;
        if ("2".equals(groupType)) {
            defaultImage = R.drawable.ic_class_cover_small;
        } else {
            defaultImage = R.drawable.ic_group_cover_small;
        }
        if (StringUtils.isBlank(fileId) || !NetworkUtils.isConnected()) {
            ImageDisplay.cancelDisplay(avatarView);
            avatarView.setImageResource(defaultImage);
        } else {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .showImageForEmptyUri(defaultImage)
                    .showImageOnFail(defaultImage)
                    .showImageOnLoading(defaultImage)
                    .postProcessor(new ImageDisplay.CircleBitmapProcessor())
                    .build();
            ImageDisplay.displayWithOptions(avatarView, fileId, options, 1, null);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click other than the grade row hides the grade selector first.
        int id = v.getId();
        if (id != R.id.edu_date_layout) {
            if (eduSelector != null) {
                eduSelector.setVisibility(View.GONE);
            }
        }

        // Opens the editor for field 0, one line, at most 32 characters, using the row label in
        // the hint. Request code 2.
        if (id == R.id.group_name_layout) {
            if (groupNameView != null) {
                String name = groupNameView.getText().toString();
                Intent intent = EditGroupInfoField.newIntent(getActivity(),
                        0, groupId, groupNumber);
                String title = groupNameKey.getText().toString();
                String hint = getString(R.string.hint_input_what, title);
                EditGroupInfoField.putTextExtras(intent, title, name,
                        hint, 0, hint,
                        1, true, 32);
                startActivityForResult(intent, 2);
            }
        } else if (id == R.id.group_desc_layout) {
            if (groupDescView != null) {
                String desc = groupDescView.getText().toString();
                Intent intent = EditGroupInfoField.newIntent(getActivity(),
                        1, groupId, groupNumber);
                String title = getString(R.string.group_info_group_desc);
                EditGroupInfoField.putTextExtras(intent, title, desc,
                        getString(R.string.hint_input_what, title), 0, null,
                        3, true, 100);
                startActivityForResult(intent, 2);
            }
        } else if (id == R.id.managers_layout) {
            if (groupId != null && groupNumber != null) {
                String groupName = null;
                String groupType = null;
                if (groupDetail != null) {
                    groupName = groupDetail.getName();
                    groupType = groupDetail.getType();
                } else if (groupInfo != null) {
                    groupName = groupInfo.getName();
                    groupType = groupInfo.getType();
                }
                Intent intent = GroupManagers.createIntent(getActivity(), groupId, groupNumber, groupName, groupType);
                startActivity(intent);
            }
        } else if (id == R.id.members_layout) {
            if (groupId != null && groupNumber != null) {
                String groupName = null;
                String groupType = null;
                if (groupDetail != null) {
                    groupName = groupDetail.getName();
                    groupType = groupDetail.getType();
                } else if (groupInfo != null) {
                    groupName = groupInfo.getName();
                    groupType = groupInfo.getType();
                }
                Intent intent = GroupMembers.createIntent(getActivity(), groupId, groupNumber, groupName, groupType);
                startActivity(intent);
            }
        } else if (id == R.id.group_nickname_layout) {
            if (groupId != null && groupNumber != null) {
                String uid = UserInfo.getInstance().getUserId();
                Intent intent = UserInfoInGroup.createIntent(getActivity(), groupNumber, groupType, uid);
                startActivityForResult(intent, 3);
            }
        } else if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            if (rightMenu == null || !rightMenu.isShowing()) {
                if (rightMenu == null) {
                    rightMenu = new OptionsDialog(getActivity());
                    rightMenu.setListener(this);
                } else {
                    rightMenu.recycleItems();
                }
                String option;
                if ("1".equals(groupType))
                    option = getString(R.string.exit_group);
                else if ("2".equals(groupType))
                    option = getString(R.string.exit_class);
                else
                    option = getString(R.string.exit);
                rightMenu.addItem(0, option);
                rightMenu.addItem(1, getString(R.string.cancel));
                rightMenu.show();
            }
        } else if (id == R.id.join) {
            if (groupId != null) {
                initHandler();
                GroupManager m = new GroupManager(getActivity().getApplicationContext());
                m.joinGroup(UserInfo.getInstance().getUserId(), groupId, new ResponseCallback(this));
                showProgressDialog(getString(R.string.group_info_joining), false);
            }
        } else if(id == R.id.group_vitality_layout) {
            // The page URL embeds the group number; the row label becomes the page title.
            if (!StringUtils.isBlank(groupNumber)) {
                String url = ServerUrls.formatUrl("/rest/userintegral/showGroupIntegral/%1$s", groupNumber);
                Intent intent = ViewWebPage.createIntent(getActivity(), vitalityKey.getText().toString(), url);
                startActivity(intent);
            }
        } else if (id == R.id.avatar) {

            ArrayList<ViewImagesFragment.Image> images = new ArrayList<ViewImagesFragment.Image>();

            ViewImagesFragment.Image image = new ViewImagesFragment.Image();
            boolean saveEnabled = true;
            if (StringUtils.isBlank(avatarUrl)) {
                if ("2".equals(groupType)) {
                    image.setResId(R.drawable.bg_default_class_cover_image);
                } else {
                    image.setResId(R.drawable.bg_default_group_cover_image);
                }
                saveEnabled = false;
            } else {
                image.setRemotePath(avatarUrl);
            }
            images.add(image);
            Intent intent = ViewImages.createImagesIntent(getActivity(), images, 0);
            ViewImages.withSaveEnabled(intent, saveEnabled);
            startActivity(intent);
        } else if (id == R.id.user_avatar) {
            // Needs the SD card check to pass. The menu is built once, with code 2 for capture and
            // 1 for choosing from the gallery, and shown only when not already showing.
            Context context = getActivity();
            if (!Utility.checkSdCard(getActivity())) {
                return;
            }
            if (avatarMenu == null) {
                avatarMenu = new OptionsDialog(context);
                avatarMenu.setListener(this);
                avatarMenu.setTitle(context.getString(R.string.card_message_list_change_cover));
                avatarMenu.addItem(2, context.getString(R.string.capture_image));
                avatarMenu.addItem(1, context.getString(R.string.choose_image));

            }
            if (!avatarMenu.isShowing()) {
                avatarMenu.show();
            }
        } else if (id == R.id.disturb_on_layout || id == R.id.disturb_on) {
            //设置勿扰模式
            if (id == R.id.disturb_on_layout) {
                disturbOnCheckBox.toggle();
            }
            String disturb = disturbOnCheckBox.isChecked() ? "true" : "false";
            String uid = UserInfo.getInstance().getUserId();
            // Without memberInfo nothing is sent, yet the box keeps its new state.
            if (memberInfo != null) {
                SchoolClassInfo.UserInfo2 info = new SchoolClassInfo.UserInfo2();
                info.setId(memberInfo.getRId());
                info.setUserId(UserInfo.getInstance().getUserId());
                info.setGroupId(groupNumber);
                info.setUserType(memberInfo.getUserType());

                DataHelper.Extension ext = null;

                if (disturbSettings != null && !disturbSettings.isEmpty()) {
                    ext = disturbSettings.get(disturbSettings.size() - 1);
                }

                SchoolClassInfo.UserInfo2.MetaData metaData = new SchoolClassInfo.UserInfo2.MetaData();
                // Reusing the stored entry's id updates that entry; without a stored entry, a new
                // one is tied to this group through its extension value.
                if (ext != null) {
                    metaData.setId(ext.getMId());
                    metaData.setKey("m_disturb_on");
                    metaData.setUserId(uid);
                } else {
                    metaData.setKey("m_disturb_on");
                    metaData.setUserId(uid);
                    metaData.setExtension(groupNumber);
                }
                metaData.setObj(disturb);
                ArrayList<SchoolClassInfo.UserInfo2.MetaData> list = new ArrayList<SchoolClassInfo.UserInfo2.MetaData>();
                list.add(metaData);

                info.setMetaDatas(list);
                ArrayList<SchoolClassInfo.UserInfo2> infos = new ArrayList<SchoolClassInfo.UserInfo2>();
                infos.add(info);
                SchoolGroupTransport transport = new SchoolGroupTransport(getActivity());
                // The reply goes through the shared callback, but no case in onMessageReceived
                // here matches a specific type for it.
                transport.modifyUser(infos, groupType, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
            }
        } else if (id == R.id.edu_date_layout) {
            if (eduSelector != null) {
                eduSelector.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.campus_layout) {
            // Opens the school list for this group; nothing reads a result from it here.
            if (!StringUtils.isBlank(groupNumber)) {
                Intent schoolIntent = SelectSchoolList.createIntent(getActivity(), groupNumber);
                startActivity(schoolIntent);
            }
        }
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        int requestCode = response.getHeader().getType();
        switch (requestCode) {
            // 260 is the code the exit action passes to removeRelations; success leaves the screen
            // through popOrFinish.
            case 260:
                GroupListResp r = (GroupListResp) response.getData();
                if (r == null || r.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }

                popOrFinish();
                break;
            // On success, returns the group id to the caller as the activity result.
            case 257:
                r = (GroupListResp) response.getData();
                if (r == null || r.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("group_id", groupId);
                finishWithResult(intent);
                break;
            // Only failures are reported; success changes nothing on screen.
            case 2055:
                r = (GroupListResp) response.getData();
                if (r == null || r.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }
                break;
            // Dismisses the progress dialog before checking the result. Success shows the new
            // cover from avatarFileId and broadcasts it; the extras are added only when a cached
            // group row exists.
            case 263:
                dismissProgressDialog();
                BaseResponse baseResponse = (BaseResponse) response.getData();
                if (baseResponse == null || baseResponse.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }
                loadAvatar(avatarFileId);
                Intent intent1 = new Intent("cn.jalrovo.gz.yuyan.action.EDIT_GROUP_AVATAR");
                if (groupInfo != null) {
                    intent1.putExtra("group_number", groupInfo.getNumber());
                    intent1.putExtra("file_id", avatarFileId);
                }
                GroupManager.sendLocalBroadcast(getActivity(), intent1);
                break;
            // The reply must carry a non-blank file id. The id is stored for the 263 handler and
            // sent with addGroupMember, and groupId must parse as a long here. The progress dialog
            // stays open for that follow-up.
            case 768:
                FileResponse fileResponse = (FileResponse) response.getData();
                if (fileResponse == null || fileResponse.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }
                FileResponse.FileInfo fileInfo = fileResponse.getFile();
                if (fileInfo == null || StringUtils.isBlank(fileInfo.getId())) {
                    dismissProgressDialog();
                    showShortToast(R.string.action_failed);
                    return;
                }
                avatarFileId = fileInfo.getId();
                initHandler();
                GroupManager manager = new GroupManager(getActivity());
                manager.addGroupMember(Long.parseLong(groupId), avatarFileId, UserInfo.getInstance().getUserId(),
                        new ResponseCallback(this));
                break;
            // Failures are silent. An empty list keeps the items already in the selector.
            case 1280:
                CategoryResponse categoryResponse = (CategoryResponse) response.getData();
                if (categoryResponse == null || categoryResponse.getCode() != 1) {
                    return;
                }

                ArrayList<CategoryResponse.CategoryInfo> items = categoryResponse.getCategorys();
                if (items != null && !items.isEmpty()) {
                    updateEduItems(items);
                }
                break;
            //设置班级年级和校区
            case 2059:
                dismissProgressDialog();
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }
                new GroupManager(getActivity().getApplicationContext()).queryByType(265,
                        groupNumber, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
                break;
        }
    }

    @Override
    public void onItemSelected(OptionsDialog d, OptionsDialog.Item item) {
        if (d == rightMenu) {
            switch (item.getCode()) {
                case 0:
                    // Leaving prefers the relation id from the arguments and falls back to the
                    // member row's id, which is a string parsed as a long. A parse failure is only
                    // logged.
                    if (currentRelation != null) {
                        Long id = currentRelation.getId();
                        if (id != null) {
                            initHandler();
                            GroupManager m = new GroupManager(getActivity().getApplicationContext());
                            m.removeRelations(new long[]{id}, groupNumber,
                                    260, new ResponseCallback(this));
                            showProgressDialog(getString(R.string.group_info_exiting), false);
                        }
                    } else if (memberInfo != null) {
                        String id = memberInfo.getRId();
                        if (id != null) {
                            try {
                                initHandler();
                                GroupManager m = new GroupManager(getActivity().getApplicationContext());
                                m.removeRelations(new long[]{Long.parseLong(id)}, groupNumber,
                                        260, new ResponseCallback(this));
                                showProgressDialog(getString(R.string.group_info_exiting), false);
                            } catch (Exception e) {
                                Logger.error("GroupInfoFragment", "exitGroup error", e);
                            }
                        }
                    }
                    break;
            }
        } else {
            // Code 1 picks from the gallery with request 5, and code 2 captures to the shared
            // capture file with request 4. The launching intent is kept for path resolution, and a
            // launch failure shows a toast.
            switch (item.getCode()) {
                case 1:
                    if (Utility.checkSdCard(getActivity())) {
                        imageIntent = ImageIntents.createPickImageIntent();
                        try {
                            startActivityForResult(imageIntent, 5);
                        } catch (Exception e) {
                            Logger.error("GroupInfoFragment", "chooseImage error", e);
                            showShortToast(R.string.action_failed);
                        }
                    }
                    break;
                case 2:
                    if (Utility.checkSdCard(getActivity())) {
                        imageIntent = ImageIntents.createCaptureIntent(ImageIntents.getCaptureFile().getPath());
                        try {
                            startActivityForResult(imageIntent, 4);
                        } catch (Exception e) {
                            Logger.error("GroupInfoFragment", "captureImage error", e);
                            showShortToast(R.string.action_failed);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled here; everything else, and unknown request codes,
        // goes to the superclass.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3:
                    if (groupNumber != null) {
                        memberInfo = DataHelper.GroupStudent.queryLatest(getActivity(), groupNumber, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
                        if (memberInfo != null) {
                            myNicknameView.setText(StringUtils.nullToEmpty(memberInfo.getName()));
                        }
                    }
                    break;
                // Resolves the picked or captured image, then starts a crop with request 6. After
                // a capture (4) the crop writes back over the captured file; after a pick (5) it
                // writes to the capture file, leaving the picked image unchanged.
                case 4:
                case 5:
                    String path = FileUtils.getPathFromResult(getActivity(), imageIntent, data);
                    if (!StringUtils.isBlank(path)) {
                        if (new File(path).exists()) {
                            //截图
                            File mOutputFile = new File(path);
                            File inputFile = mOutputFile;
                            if (requestCode != 4) {
                                mOutputFile = ImageIntents.getCaptureFile();
                            }
                            imageIntent = ImageIntents.createCropIntent(getActivity(), Uri.fromFile(inputFile), mOutputFile);
                            try {
                                startActivityForResult(imageIntent, 6);
                            } catch (ActivityNotFoundException e) {
                                Logger.error("GroupInfoFragment", "onActivityResult error", e);
                                showShortToast(R.string.action_failed);
                            }
                        } else {
                            showShortToast(R.string.action_failed);
                        }
                    } else {
                        showShortToast(R.string.action_failed);
                    }
                    break;
                case 6:
                    // The crop's output path is resolved through the crop intent stored in
                    // imageIntent. The upload reply arrives as type 768 through onMessageReceived
                    // when a file id comes back.
                    path = FileUtils.getPathFromResult(getActivity(), imageIntent, data);
                    if (!StringUtils.isBlank(path) && new File(path).exists()) {
                        initHandler();
                        TransferManager.getInstance(getActivity());
                        TransferManager.upload(path, null, null, null, new ResponseCallback(this));

                        showProgressDialog(getString(R.string.uploading_cover_page), false);
                    } else {
                        showShortToast(R.string.action_failed);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSelectionConfirmed() {
        eduSelector.setVisibility(View.GONE);
        EduStartSelector.Selection selection = eduSelector.getSelection();
        if (selection != null) {
            if (StringUtils.isBlank(groupNumber)) {
                return;
            }
            ArrayList<SchoolClassInfo.UserInfo2> list = new ArrayList<SchoolClassInfo.UserInfo2>();

            SchoolClassInfo.UserInfo2.SchoolGroup schoolGroup = new SchoolClassInfo.UserInfo2.SchoolGroup();
            schoolGroup.setGroupId(Long.valueOf(Long.parseLong(groupNumber)));
            schoolGroup.setSchoolType(selection.getStatus());
            schoolGroup.setYear(String.valueOf(selection.getYear()));


            initHandler();

            SchoolClassInfo.UserInfo2 item = new SchoolClassInfo.UserInfo2();
            item.setGroup(schoolGroup);

            list.add(item);

            SchoolGroupTransport transport = new SchoolGroupTransport(getActivity().getApplicationContext());
            // Passes code 2059 and this fragment directly as the listener, so the reply is handled
            // in the 2059 case.
            transport.addClass(2059, list, UserInfo.getInstance().getUserId(),
                    this);

            showProgressDialog(getString(R.string.submitting_data), false);
        }
    }

    @Override
    public void onSelectionCleared() {
        // Clearing only hides the selector; the row text is unchanged.
        eduSelector.setVisibility(View.GONE);
    }

    /**
     * Applies type and cover first, then the text fields, then the do-not-disturb state.
     * applyGroupType's blank checks therefore see the campus and grade text from before this
     * binding.
     */
    private void bindGroupInfo(DataHelper.Group groupInfo) {
        applyGroupType(groupInfo.getType());
        loadAvatar(groupInfo.getLogo());

        String name = StringUtils.nullToEmpty(groupInfo.getName());
        groupNameView.setText(name);
        groupDescView.setText(StringUtils.nullToEmpty(groupInfo.getDesc()));
        int count = groupInfo.getMemberCount();
        membersCountView.setText(getString(R.string.group_info_count_fmt, count));
        // Campus shows the school name and campus joined by a space; with both null the text is a
        // single space.
        campusNameView.setText(StringUtils.nullToEmpty(groupInfo.getSchoolName()) + " " + StringUtils.nullToEmpty(groupInfo.getCampus()));
        eduDateView.setText(StringUtils.nullToEmpty(groupInfo.getYear()));
        schoolNameView.setText(StringUtils.nullToEmpty(groupInfo.getSchoolName()));

        //查询勿扰模式
        disturbSettings = DataHelper.Extension.queryList(getActivity(), UserInfo.getInstance().getUserId(),
                "m_disturb_on", UserInfo.getInstance().getUserId(), groupNumber);
        // The last stored entry decides: a value of "true" in any case checks the box. A null
        // entry or an empty list leaves it unchecked.
        if (disturbSettings != null && !disturbSettings.isEmpty()) {
            DataHelper.Extension ext = disturbSettings.get(disturbSettings.size() - 1);
            if (ext != null) {
                String d = ext.getObj();
                boolean b = "TRUE".equalsIgnoreCase(d);
                disturbOnCheckBox.setChecked(b);
            } else {
                disturbOnCheckBox.setChecked(false);
            }
        } else {
            disturbOnCheckBox.setChecked(false);
        }
    }

    /**
     * Null or empty input is ignored, so the selector keeps its previous items.
     */
    private void updateEduItems(ArrayList<CategoryResponse.CategoryInfo> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        eduItems = items;
        eduSelector.setItems(eduItems);
    }

    /**
     * Stores the type for later handlers and switches labels. Type "1" hides the grade and campus
     * rows and drops the school row's divider. Any other type shows both rows, and each becomes
     * clickable with an arrow only when its text is blank, the user can edit and hasSchoolGroup is
     * true. Example: an empty campus, editable true and a school group make campus clickable,
     * while any existing campus text disables it.
     */
    private void applyGroupType(String groupType) {
        this.groupType = groupType;
        if ("1".equals(groupType)) {
            ViewUtil.setTitle(this, R.string.group_info_title);
            groupNameKey.setText(R.string.group_name);
            groupNumberKey.setText(R.string.group_number);
            ViewUtil.setBackgroundWithPadding(schoolNameRow, R.drawable.bg_pref_item_divider_none);
            eduDateRow.setVisibility(View.GONE);
            campusRow.setVisibility(View.GONE);
            nicknameKey.setText(R.string.info_group_nick_name);
        } else {
            ViewUtil.setTitle(this, R.string.info_class_title);
            groupNameKey.setText(R.string.group_info_group_name);
            groupNumberKey.setText(R.string.group_info_group_id);
            eduDateRow.setVisibility(View.VISIBLE);
            campusRow.setVisibility(View.VISIBLE);
            nicknameKey.setText(R.string.group_info_my_nickname);

            boolean isEduClass = GroupManager.hasSchoolGroup(getActivity(), UserInfo.getInstance().getUserId());

            //年级和校区可编辑
            if (StringUtils.isBlank(campusNameView.getText().toString()) && editable && isEduClass) {
                campusClickLayout.setOnClickListener(this);
                campusArrow.setVisibility(View.VISIBLE);
            } else {
                campusClickLayout.setClickable(false);
                campusArrow.setVisibility(View.GONE);
            }

            if (StringUtils.isBlank(eduDateView.getText().toString()) && editable && isEduClass) {
                eduDateLayout.setOnClickListener(this);
                eduDateArrow.setVisibility(View.VISIBLE);
            } else {
                eduDateLayout.setClickable(false);
                eduDateArrow.setVisibility(View.GONE);
            }

        }
        // The vitality label is the same for every type.
        vitalityKey.setText(R.string.group_vitality_indices);
    }
}
