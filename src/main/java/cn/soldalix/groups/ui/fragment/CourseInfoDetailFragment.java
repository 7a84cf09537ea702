/*
 * Shows a course group's details from the local cache and lets the user change the avatar, name,
 * description and do-not-disturb flag, or leave the course. onCreate reads the group keys from the
 * arguments, and onActivityCreated calls bindGroupInfo to fill the views; editing is enabled only
 * when the user's latest relation has type "1". Changing the avatar is a chain of activity
 * results: capture (2) or pick (3), then crop (4), then upload, then a group-member request.
 * pendingIntent carries each started intent into the next step and pendingName holds the uploaded
 * file id. Every server reply arrives in onMessageReceived and is handled by its header type.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.SubscribeResponse;
import cn.soldalix.groups.logic.transport.data.UserBatchRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.CollegeCourseScore;
import cn.soldalix.groups.ui.CourseCollegeCatalog;
import cn.soldalix.groups.ui.EditGroupInfoField;
import cn.soldalix.groups.ui.GroupManagers;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ManagerAvatarsBar;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.ImageIntents;
import cn.soldalix.groups.util.FileUtils;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 课程信息详情
 */
public final class CourseInfoDetailFragment extends BaseFragment implements View.OnClickListener,
        OptionsDialog.OnItemSelectedListener {

    /**
     * Read from the "group_id" argument and used for the cache lookup and the edit intents; a
     * blank value closes the screen in onCreate.
     */
    private String groupId;
    /**
     * Starts from the "group_number" argument and is overwritten by bindGroupInfo with the cached
     * number, which the later queries and requests use.
     */
    private String groupNumber;
    /**
     * Only passed on to modifyUser when the do-not-disturb flag changes.
     */
    private String groupType;
    private TextView nameView;
    private TextView numberView;
    private ImageView avatarView;
    private TextView infoView;
    /**
     * Cached logo of the group, later replaced by pendingName once a 263 reply succeeds; the
     * avatar viewer falls back to a default drawable when this is blank.
     */
    private String avatarUrl;
    private OptionsDialog avatarMenu;
    /**
     * Last intent started for an image step, kept because FileUtils.getPathFromResult needs it
     * together with the result data to resolve the file path.
     */
    private Intent pendingIntent;
    /**
     * Id of the uploaded file, set on a 768 reply and shown as the avatar on a 263 reply.
     */
    private String pendingName;
    private DataHelper.Group groupInfo;
    /**
     * Cached do-not-disturb rows; the last entry is treated as the current setting both when
     * binding and when sending a change.
     */
    private ArrayList<DataHelper.Extension> disturbSettings;
    /**
     * Latest relation of the current user to this course; when null, editing stays off and the
     * exit and do-not-disturb requests are not sent.
     */
    private DataHelper.GroupStudent courseInfo;
    private View avatarItem;
    private ImageView avatarArrow;
    private View nameItem;
    private ImageView nameArrow;
    private View infoItem;
    private ImageView infoArrow;
    private OptionsDialog exitMenu;
    private ManagerAvatarsBar managerAvatarsBar;
    private View courseTitleLayout;
    private TextView courseTitleView;
    private View disturbOnLayout;
    private CheckBox disturbOnCheck;

    /**
     * The bundle is expected to hold the "group_id", "group_number" and "group_type" keys read in
     * onCreate.
     */
    public static CourseInfoDetailFragment newInstance(Bundle bundle) {
        CourseInfoDetailFragment fragment = new CourseInfoDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.course_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Managers are fetched only after a successful bind, because bindGroupInfo replaces
        // groupNumber with the cached value.
        if (bindGroupInfo()) {
            if (managerAvatarsBar != null) {
                managerAvatarsBar.fetchManagers(groupNumber, UserInfo.getInstance().getUserId());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result goes to super and stops here, so pendingIntent keeps the
        // intent of the step that was abandoned.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Result from the name or description editor; rebinding reads the stored change back
            // from the cache.
            case 1:
                bindGroupInfo();
                break;
            // 2 comes back from the camera, 3 from the image picker; both go on to the crop step.
            case 2:
            case 3: {
                String imagePath = FileUtils.getPathFromResult(getActivity(), pendingIntent, data);
                if (StringUtils.isBlank(imagePath)) {
                    showShortToast(R.string.action_failed);
                    break;
                }

                File file = new File(imagePath);
                if (!file.exists()) {
                    showShortToast(R.string.action_failed);
                    break;
                }

                Uri sourceUri = Uri.fromFile(file);

                // 拍照时裁剪到原文件，选图时裁剪到拍照文件
                File f = requestCode != 2 ? ImageIntents.getCaptureFile() : file;
                // Crops to a 1:1 aspect at 640 by 640 and replaces pendingIntent, so step 4
                // resolves the path of the crop output.
                pendingIntent = ImageIntents.createCropIntent(
                        getActivity(),
                        sourceUri,
                        1, 1,
                        640, 640,
                        f);
                // With no activity able to handle the crop intent, a toast is shown and the chain
                // ends.
                try {
                    startActivityForResult(pendingIntent, 4);
                } catch (ActivityNotFoundException e) {
                    Logger.error("CourseInfoDetailFragment", "onActivityResult error", e);
                    showShortToast(R.string.action_failed);
                }
                break;
            }
            case 4: {
                // The path is resolved against the crop intent stored in step 2 or 3.
                final String imagePath = FileUtils.getPathFromResult(getActivity(), pendingIntent, data);
                if (StringUtils.isBlank(imagePath)) {
                    showShortToast(R.string.action_failed);
                    break;
                }

                File file = new File(imagePath);
                if (!file.exists()) {
                    showShortToast(R.string.action_failed);
                    break;
                }

                // 上传图片
                initHandler();
                TransferManager.getInstance(getActivity());
                TransferManager.upload(imagePath, null, null, null,
                        new ResponseCallback(this));
                // The dialog cannot be cancelled; it is dismissed when the 768 reply is handled.
                showProgressDialog(getString(R.string.uploading_avatar), false);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back and "more" title buttons are handled in onClick as title_left_img_btn and
        // title_right_img_btn.
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, getString(R.string.info_course_title));
        ViewUtil.showRightImageButton(view, R.drawable.ic_more, this);

        avatarItem = view.findViewById(R.id.avatar_item);
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        avatarArrow = (ImageView) view.findViewById(R.id.avatar_arrow);
        // The three arrows stay hidden until bindGroupInfo finds a relation of type "1".
        avatarArrow.setVisibility(View.GONE);

        nameItem = view.findViewById(R.id.name_item);
        nameView = (TextView) view.findViewById(R.id.name);
        nameArrow = (ImageView) view.findViewById(R.id.name_arrow);
        nameArrow.setVisibility(View.GONE);

        numberView = (TextView) view.findViewById(R.id.number);

        infoItem = view.findViewById(R.id.info_item);
        infoView = (TextView) view.findViewById(R.id.info);
        infoArrow = (ImageView) view.findViewById(R.id.info_arrow);
        infoArrow.setVisibility(View.GONE);

        view.findViewById(R.id.managers_layout).setOnClickListener(this);
        view.findViewById(R.id.course_score_layout).setOnClickListener(this);

        courseTitleLayout = view.findViewById(R.id.course_title_layout);
        courseTitleLayout.setOnClickListener(this);
        courseTitleView = (TextView) view.findViewById(R.id.course_title);

        disturbOnLayout = view.findViewById(R.id.disturb_on_layout);
        disturbOnLayout.setOnClickListener(this);
        disturbOnCheck = (CheckBox) view.findViewById(R.id.disturb_on);
        // The row and the box both route to onClick; a tap on the row toggles the box by code,
        // while a tap on the box toggles itself.
        disturbOnCheck.setOnClickListener(this);

        // May be null, so onActivityCreated and onDestroyView both check it.
        managerAvatarsBar = (ManagerAvatarsBar) view.findViewById(R.id.manager_avatars);

    }

    /**
     * Returns false and leaves the views as they are when the group is not in the cache; otherwise
     * it fills every view, sets the edit state and the disturb box, and returns true. It runs from
     * onActivityCreated and again after an edit result.
     */
    private boolean bindGroupInfo() {
        // This local shadows the field, which is assigned only once the views have been filled.
        final DataHelper.Group groupInfo = DataHelper.Group.queryGroup(getActivity(),
                CacheContract.G.URI,
                groupId,
                UserInfo.getInstance().getUserId());
        if (groupInfo == null) {
            return false;
        }

        // From here on groupNumber holds the cached number, and the relation and disturb queries
        // below use it.
        groupNumber = groupInfo.getNumber();
        avatarUrl = groupInfo.getLogo();
        ImageDisplay.showSubscriberAvatar(avatarView, avatarUrl);
        avatarView.setOnClickListener(this);
        nameView.setText(StringUtils.nullToEmpty(groupInfo.getName()));
        numberView.setText(StringUtils.nullToEmpty(groupInfo.getNumber()));
        infoView.setText(StringUtils.nullToEmpty(groupInfo.getDesc()));

        // 课程标题
        courseTitleView.setText(StringUtils.nullToEmpty(groupInfo.getTitle()));

        courseInfo = DataHelper.GroupStudent.queryLatest(getActivity(),
                groupNumber,
                UserInfo.getInstance().getUserId(),
                UserInfo.getInstance().getUserId());
        // Only the type "1" enables editing; for example a relation of type "0", or no relation at
        // all, leaves the rows read-only.
        boolean student = courseInfo != null && "1".equals(courseInfo.getType());
        if (student) {
            avatarArrow.setVisibility(View.VISIBLE);
            nameArrow.setVisibility(View.VISIBLE);
            infoArrow.setVisibility(View.VISIBLE);

            // setOnClickListener also makes each row clickable again; the else branch has to call
            // setClickable(false) because a listener set in an earlier bind stays attached.
            avatarItem.setOnClickListener(this);
            nameItem.setOnClickListener(this);
            infoItem.setOnClickListener(this);
        } else {
            avatarArrow.setVisibility(View.GONE);
            nameArrow.setVisibility(View.GONE);
            infoArrow.setVisibility(View.GONE);

            avatarItem.setClickable(false);
            nameItem.setClickable(false);
            infoItem.setClickable(false);
        }

        this.groupInfo = groupInfo;

        // 课程免打扰设置
        disturbSettings = DataHelper.Extension.queryList(getActivity(),
                UserInfo.getInstance().getUserId(),
                "m_disturb_on",
                UserInfo.getInstance().getUserId(),
                groupNumber);
        // The box is checked only when the last row's obj equals "TRUE" ignoring case; so "true"
        // checks it, while "false", a null obj, a null row or an empty list all uncheck it.
        if (disturbSettings != null && !disturbSettings.isEmpty()) {
            DataHelper.Extension extension = disturbSettings.get(disturbSettings.size() - 1);
            if (extension != null) {
                if ("TRUE".equalsIgnoreCase(extension.getObj())) {
                    // 免打扰
                    disturbOnCheck.setChecked(true);
                } else {
                    disturbOnCheck.setChecked(false);
                }
            } else {
                disturbOnCheck.setChecked(false);
            }
        } else {
            disturbOnCheck.setChecked(false);
        }

        return true;
    }

    @Override
    public void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        int code = item.getCode();
        if (avatarMenu == dialog) {
            switch (code) {
                // Menu code 3 (capture) starts request 2 and menu code 2 (pick) starts request 3;
                // the request code, not the menu code, selects the branch in onActivityResult.
                case 3:
                    if(!Utility.checkSdCard(getActivity())) {
                        return;
                    }
                    // The camera writes to the shared capture file, which the crop step later
                    // reads or writes.
                    pendingIntent = ImageIntents.createCaptureIntent(ImageIntents.getCaptureFile().getPath());
                    try {
                        startActivityForResult(pendingIntent, 2);
                    } catch (Exception e) {
                        Logger.error("CourseInfoDetailFragment", "captureImage error", e);
                        showShortToast(R.string.action_failed);
                    }
                    break;
                case 2:
                    if(!Utility.checkSdCard(getActivity())) {
                        return;
                    }
                    pendingIntent = ImageIntents.createPickImageIntent();
                    try {
                        startActivityForResult(pendingIntent, 3);
                    } catch (Exception e) {
                        Logger.error("CourseInfoDetailFragment", "chooseImage error", e);
                        showShortToast(R.string.action_failed);
                    }
                    break;
            }
        } else if (exitMenu == dialog) {
            switch (code) {
                // Only code 0 (exit) acts; code 1 (cancel) just closes the menu.
                case 0:
                    initHandler();
                    // With no relation id nothing is sent and no progress dialog is shown.
                    final String rId = courseInfo != null ? courseInfo.getRId() : null;
                    try {
                        if (rId != null) {
                            initHandler();
                            // Long.parseLong throws on a non-numeric id, which the catch below
                            // logs; 260 is also the reply type that onMessageReceived handles by
                            // closing the screen.
                            new GroupManager(getActivity().getApplicationContext()).removeRelations(
                                    new long[]{Long.parseLong(rId)}, groupNumber, 260,
                                    new ResponseCallback(this));
                            showProgressDialog(getString(R.string.group_info_exiting), false);
                            break;
                        }
                    } catch (Exception e) {
                        // 无效的 id 忽略
                        Logger.error("CourseInfoDetailFragment", "exitGroup error", e);
                        break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // The menu opens only when it is not already showing; the first time the dialog is
            // created and its listener set, and later times recycleItems runs before the same two
            // items are added again.
            if (exitMenu == null || !exitMenu.isShowing()) {
                if (exitMenu == null) {
                    exitMenu = new OptionsDialog(getActivity());
                    exitMenu.setListener(this);
                } else {
                    exitMenu.recycleItems();
                }
                exitMenu.addItem(0, getString(R.string.exit_course));
                exitMenu.addItem(1, getString(R.string.cancel));
                exitMenu.show();
            }
        } else if (id == R.id.avatar_item) {
            // The SD card is checked before the menu opens and again before each menu action.
            if(!Utility.checkSdCard(getActivity())) {
                return;
            }
            // The menu is built once with fixed items and is shown only when not already visible.
            if (avatarMenu == null) {
                avatarMenu = new OptionsDialog(getActivity());
                avatarMenu.setListener(this);
                avatarMenu.setTitle(getString(R.string.settings_change_avatar));
                avatarMenu.addItem(3, getString(R.string.capture_image));
                avatarMenu.addItem(2, getString(R.string.choose_image));
            }
            if (!avatarMenu.isShowing()) {
                avatarMenu.show();
            }
        } else if (id == R.id.name_item) {
            // The name and description editors differ in field code (0 or 1), the second hint
            // (null for the description) and the trailing numbers (1 and 32 or 3 and 100); both
            // return as request 1, which rebinds.
            if (nameView != null) {
                String edit = nameView.getText().toString();
                Intent intent = EditGroupInfoField.newIntent(getActivity(),
                        0,
                        groupId,
                        groupNumber);
                String title = getString(R.string.course_info_name);
                EditGroupInfoField.putTextExtras(
                        intent,
                        title,
                        edit,
                        getString(R.string.hint_input_what, title),
                        0,
                        getString(R.string.hint_input_what, title),
                        1,
                        true,
                        32);
                startActivityForResult(intent, 1);
            }
        } else if (id == R.id.info_item) {
            if (infoView != null) {
                String edit = infoView.getText().toString();
                Intent intent = EditGroupInfoField.newIntent(getActivity(),
                        1,
                        groupId,
                        groupNumber);
                String title = getString(R.string.course_info_info);
                EditGroupInfoField.putTextExtras(
                        intent,
                        title,
                        edit,
                        getString(R.string.hint_input_what, title),
                        0,
                        null,
                        3,
                        true,
                        100);
                startActivityForResult(intent, 1);
            }
        } else if (id == R.id.avatar) {
            // Opens the viewer with a single image, the remote logo or the default cover when
            // avatarUrl is blank, with saving enabled.
            ViewImagesFragment.Image image = new ViewImagesFragment.Image();
            if (StringUtils.isBlank(avatarUrl)) {
                image.setResId(R.drawable.bg_default_subscriber_cover_image);
            } else {
                image.setRemotePath(avatarUrl);
            }
            ArrayList<ViewImagesFragment.Image> images = new ArrayList<ViewImagesFragment.Image>();
            images.add(image);

            Intent intent = ViewImages.createImagesIntent(getActivity(), images, 0);
            ViewImages.withSaveEnabled(intent, true);
            startActivity(intent);
        } else if (id == R.id.members_layout) {// 群成员
            // Each navigation that needs group data returns silently until a bind has succeeded.
            if (groupInfo == null) {
                return;
            }
            Intent intent = GroupMembers.createIntent(getActivity(),
                    groupInfo.getGId(),
                    groupInfo.getNumber(),
                    groupInfo.getName(),
                    groupInfo.getType());

            GroupMembers.setFromDetail(intent);
            startActivity(intent);
        } else if (id == R.id.managers_layout) {// 群管理员
            if (groupInfo == null) {
                return;
            }
            startActivity(GroupManagers.createIntent(getActivity(),
                            groupInfo.getGId(),
                            groupInfo.getNumber(),
                            groupInfo.getName(),
                            groupInfo.getType()));
        } else if (id == R.id.course_title_layout) {//课程目录
            if (groupInfo == null) {
                return;
            }
            startActivity(CourseCollegeCatalog.newIntent(getActivity(), groupInfo.getNumber(),
                    groupInfo.getName()));
        } else if (id == R.id.course_score_layout) {
            if (groupInfo == null) {
                return;
            }
            // The score screen gets a path template with %1$s and %2$d placeholders.
            startActivity(CollegeCourseScore.newIntent(getActivity(), groupInfo.getNumber(),
                    getString(R.string.college_course_score_title),
                    "/rest/subjectmerge/query/user/score/%1$s.json?ts=%2$d"));
        } else if (id == R.id.disturb_on_layout || id == R.id.disturb_on) {
            // Only a row tap needs toggling by code, since the box has already flipped itself when
            // tapped directly.
            if (id == R.id.disturb_on_layout) {
                disturbOnCheck.toggle();
            }
            // The value sent is the check box state after the tap.
            String obj = disturbOnCheck.isChecked() ? "true" : "false";
            // With no relation nothing is sent, though the box keeps its new local state.
            if (courseInfo != null) {
                SchoolClassInfo.UserInfo2 userInfo2 = new SchoolClassInfo.UserInfo2();
                userInfo2.setId(courseInfo.getRId());// 关系id
                userInfo2.setUserId(UserInfo.getInstance().getUserId());
                userInfo2.setGroupId(groupNumber);
                userInfo2.setUserType(courseInfo.getUserType());// 身份

                DataHelper.Extension lastExtension = null;
                if (disturbSettings != null && !disturbSettings.isEmpty()) {
                    lastExtension = disturbSettings.get(disturbSettings.size() - 1);
                }

                SchoolClassInfo.UserInfo2.MetaData metaData = new SchoolClassInfo.UserInfo2.MetaData();
                // When a stored row exists its MId is sent; otherwise the group number goes in as
                // the extension, matching the key used in the cache query.
                if (lastExtension != null) {
                    metaData.setId(lastExtension.getMId());// metadata id
                    metaData.setMetaType("m_disturb_on");
                    metaData.setUserId(UserInfo.getInstance().getUserId());
                } else {
                    metaData.setMetaType("m_disturb_on");
                    metaData.setUserId(UserInfo.getInstance().getUserId());
                    metaData.setExtension(groupNumber);
                }
                metaData.setObj(obj);
                ArrayList<SchoolClassInfo.UserInfo2.MetaData> metaDataList = new ArrayList<SchoolClassInfo.UserInfo2.MetaData>();
                metaDataList.add(metaData);

                userInfo2.setMetaDatas(metaDataList);
                ArrayList<SchoolClassInfo.UserInfo2> userInfo2List = new ArrayList<SchoolClassInfo.UserInfo2>();
                userInfo2List.add(userInfo2);

                initHandler();
                new SchoolGroupTransport(getActivity()).modifyUser(userInfo2List, groupType, UserInfo.getInstance().getUserId(), new ResponseCallback(this));

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are assumed to be present, as newInstance sets them.
        Bundle arguments = getArguments();
        groupId = arguments.getString("group_id");
        groupNumber = arguments.getString("group_number");
        groupType = arguments.getString("group_type");

        // popOrFinish runs for a blank id, but onCreate itself still returns normally.
        if (StringUtils.isBlank(groupId)) {
            popOrFinish();
        }
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Replies that arrive after the fragment has been detached are dropped.
        if (!isAdded()) {
            return;
        }
        // The header type selects the handling; the reply classes are cast without a type check.
        int requestCode = response.getHeader().getType();
        switch (requestCode) {
            // 2055 only reports failures; a successful reply does nothing here.
            case 2055: {
                GroupListResp resp = (GroupListResp) response.getData();
                if(resp == null || resp.getCode() != 1){
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }
            }
            break;

            // A successful exit closes the screen without dismissing the progress dialog; a
            // failure dismisses it and shows the error.
            case 260: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    popOrFinish();
                    break;
                }
                dismissProgressDialog();
                ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                break;
            }
            // Reply to the avatar upload; a successful upload must carry a file with a non-blank
            // id before the member request is made.
            case 768: {
                FileResponse resp = (FileResponse) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    String userId = UserInfo.getInstance().getUserId();
                    final FileResponse.FileInfo file = resp.getFile();
                    if (file == null || StringUtils.isBlank(file.getId())) {
                        dismissProgressDialog();
                        showShortToast(R.string.action_failed);
                        return;
                    }
                    // Kept for the 263 reply, which shows this id as the avatar.
                    pendingName = file.getId();

                    UserBatchRequest userBatchRequest = new UserBatchRequest();

                    ArrayList<UserBatchRequest.UserInfo2> users = null;
                    UserBatchRequest.UserInfo2 userInfo2 = new UserBatchRequest.UserInfo2();
                    userInfo2.setId(Long.parseLong(userId));
                    userInfo2.setAvatar(pendingName);
                    userInfo2.setStatus("1");
                    // The upload dialog is dismissed before the member request, and the 263 branch
                    // dismisses again.
                    dismissProgressDialog();
                    users = new ArrayList<UserBatchRequest.UserInfo2>();
                    users.add(userInfo2);
                    userBatchRequest.setUsers(users);

                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.setUserId(userId);
                    contactInfo.setAvatar(pendingName);
                    initHandler();
                    final GroupManager groupManager = new GroupManager(getActivity());

                    // groupId is parsed as a long for this request.
                    groupManager.addGroupMember(Long.parseLong(groupId), pendingName, userId, new ResponseCallback(this));
                } else {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
            // On success the new avatar is shown and stored in avatarUrl, so tapping the avatar
            // opens the new image.
            case 263: {
                dismissProgressDialog();
                BaseResponse r = (BaseResponse) response.getData();
                if (r != null && r.getCode() == 1) {
                    ImageDisplay.showSubscriberAvatar(avatarView, pendingName);
                    avatarUrl = pendingName;
                    showShortToast(R.string.action_successful);
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
            // A successful reply closes the screen with an empty OK result.
            case 3585: {
                SubscribeResponse subscribeResponse = (SubscribeResponse) response.getData();
                if (subscribeResponse != null && subscribeResponse.getCode() == 1) {
                    dismissProgressDialog();
                    finishWithResult(new Intent());
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The managers bar is released together with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (managerAvatarsBar != null) {
            managerAvatarsBar.destroy();
        }
    }
}
