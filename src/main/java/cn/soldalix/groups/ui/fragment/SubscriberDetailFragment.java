/*
 * Shows one subscription group's details: name, number, description and avatar. It lets the user
 * subscribe, unsubscribe, edit the fields or replace the avatar. onCreate reads the group id and
 * number from the arguments, and onViewCreated binds the views and calls loadSubscriberDetail.
 * That method fills the screen from the local cache, or else from the argument JSON plus a server
 * query. Clicks open option menus or editors, and image picking runs as a chain of activity
 * results (pick or capture, then crop, then upload) that shares the pendingIntent field. Every
 * server reply comes back through onMessageReceived and is routed by its header type.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.SubscribeManager;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper.Group;
import cn.soldalix.groups.logic.provider.DataHelper.GroupStudent;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.SubscribeResponse;
import cn.soldalix.groups.logic.transport.data.UserBatchRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.EditGroupInfoField;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.util.FileUtils;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.ImageIntents;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SubscriberDetailFragment extends BaseFragment implements
        View.OnClickListener, OptionsDialog.OnItemSelectedListener {

    private ImageView avatarView;
    private TextView nameText;
    private ImageView nameArrow;
    private View nameItem;
    private TextView numberText;
    private TextView infoText;
    private ImageView infoArrow;
    private View avatarItem;
    private ImageView avatarArrow;
    private View infoItem;
    private ImageButton moreButton;
    private Button rightButton;

    /**
     * Both dialogs are built lazily on first click and set back to null in onDestroyView, so a
     * recreated view builds fresh ones.
     */
    private OptionsDialog titleMenu;
    private OptionsDialog avatarMenu;
    /**
     * The intent last sent with startActivityForResult, kept so onActivityResult can hand it to
     * FileUtils.getPathFromResult together with the returned data.
     */
    private Intent pendingIntent;
    private String groupId;
    /**
     * Starts as the "group_number" argument, then is overwritten by the cached group's number or
     * by the server object's group id; unsubscribe and the field editors use whatever value it
     * holds at that time.
     */
    private String groupNumber;
    private String avatarUrl;
    /**
     * The file id returned by an upload; it is sent with addGroupMember and later shown as the new
     * avatar once the type 263 reply succeeds.
     */
    private String subscriberId;

    /**
     * Set from the "text" argument JSON or from the first group in a type 274 reply; the subscribe
     * button does nothing while it is null.
     */
    private GroupInfo2 subscriberInfo;

    /**
     * Callers must put "group_id" in the bundle, or onCreate finishes the hosting activity.
     */
    public static SubscriberDetailFragment newInstance(Bundle data) {
       SubscriberDetailFragment instance = new SubscriberDetailFragment();
        instance.setArguments(data);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");

        // With no group id the activity is finished, but the view may still be created afterwards,
        // so loadSubscriberDetail repeats this check.
        if (StringUtils.isBlank(groupId)) {
            getActivity().finish();
            return;
        }
    }

    private void loadSubscriberDetail() {
        if (StringUtils.isBlank(groupId)) {
            return;
        }

        // A null result means the current user has no cached row for this group, which is taken as
        // "not subscribed".
        Group group = Group.queryGroup(getActivity(), CacheContract.G.URI, groupId,
                UserInfo.getInstance().getUserId());
        if (group == null) {
            // Not subscribed: the more menu is hidden and the subscribe text button is shown.
            moreButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
            initHandler();
            GroupManager mgr = new GroupManager(getActivity().getApplicationContext());
            // Sends query type 274 keyed by groupNumber, and onMessageReceived case 274 binds its
            // reply. Any argument JSON below is shown right away and is replaced when that reply
            // arrives.
            mgr.queryByType(274, groupNumber, UserInfo.getInstance().getUserId(), new ResponseCallback(this));

            Bundle data = getArguments();
            if (data.containsKey("text")) {
                String json = data.getString("text");
                if (!StringUtils.isBlank(json)) {
                    subscriberInfo = GroupInfo2.parse(json);
                    bindSubscriber(subscriberInfo);
                }
            }

            // The return keeps the cache-only steps below from running for an uncached group.
            return;
        }
        moreButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);

        // The cached number replaces the argument value, so later unsubscribe and edit calls use
        // the stored number.
        groupNumber = group.getNumber();
        avatarUrl = group.getLogo();
        ImageDisplay.showSubscriberAvatar(avatarView, avatarUrl);
        nameText.setText(StringUtils.nullToEmpty(group.getName()));
        numberText.setText(StringUtils.nullToEmpty(group.getNumber()));
        infoText.setText(StringUtils.nullToEmpty(group.getDesc()));
        // The current user's id is passed twice; the row it returns decides whether the three
        // fields may be edited.
        GroupStudent group1 = GroupStudent.queryLatest(getActivity(), groupNumber, UserInfo.getInstance().getUserId()
                , UserInfo.getInstance().getUserId());
        // Editing is enabled only when a row exists and its type is exactly "1"; a null row counts
        // as not editable.
        boolean enableEdit = group1 != null ? "1".equals(group1.getType()) : false;
        if (enableEdit) {
            avatarArrow.setVisibility(View.VISIBLE);
            nameArrow.setVisibility(View.VISIBLE);
            infoArrow.setVisibility(View.VISIBLE);

            // Click listeners for the three rows are attached only in this branch, so without edit
            // rights the rows show no arrow and get no listener from this method.
            avatarItem.setOnClickListener(this);
            nameItem.setOnClickListener(this);
            infoItem.setOnClickListener(this);
        } else {
            avatarArrow.setVisibility(View.GONE);
            nameArrow.setVisibility(View.GONE);
            infoArrow.setVisibility(View.GONE);
        }
    }

    /**
     * A null subscriber leaves the screen unchanged. The object's group id is used both as
     * groupNumber and as the displayed number.
     */
    private void bindSubscriber(GroupInfo2 subscriber) {
        if (subscriber != null) {
            groupNumber = subscriber.getGroupId();
            avatarUrl = subscriber.getLogo();
            ImageDisplay.showSubscriberAvatar(avatarView, avatarUrl);
            nameText.setText(StringUtils.nullToEmpty(subscriber.getName()));
            numberText.setText(StringUtils.nullToEmpty(subscriber.getGroupId()));
            infoText.setText(StringUtils.nullToEmpty(subscriber.getDescription()));
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.subscriber_detail, container, false);
    }

    @Override
    protected void onMessageReceived(TransportResponse result) {
        super.onMessageReceived(result);
        // A reply can arrive after the fragment is detached, when getActivity() would return null,
        // so such replies are dropped after the base class has seen them.
        if (!isAdded()) {
            return;
        }
        int requestId = result.getHeader().getType();
        switch (requestId) {
            case 274: {
                GroupListResp response = (GroupListResp) result.getData();
                // A null body or any code other than 1 counts as failure, the same test used by
                // every case below.
                if (response == null || response.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), result, 0);
                } else {
                    List<GroupInfo2> subscribers = response.getGroups();
                    if (subscribers != null && !subscribers.isEmpty()) {
                        // Only the first group in the list is used; an empty or null list leaves
                        // the screen as it is.
                        subscriberInfo = subscribers.get(0);
                        bindSubscriber(subscriberInfo);
                    }
                }
            }
            break;
            case 3585: {
                SubscribeResponse response = (SubscribeResponse) result.getData();
                // Both branches dismiss the progress dialog opened by the subscribe or unsubscribe
                // click before reporting or finishing.
                if (response == null || response.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), result, 0);
                } else {
                    dismissProgressDialog();
                    // On success the screen closes through finishWithResult with an empty Intent.
                    finishWithResult(new Intent());
                }
            }
            break;
            case 768: {
                FileResponse response = (FileResponse) result.getData();
                if (response == null || response.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), result, 0);
                } else {
                    UserInfo uiInfo = UserInfo.getInstance();
                    String userId = uiInfo.getUserId();
                    FileResponse.FileInfo file = response.getFile();
                    // A missing file or a blank file id is treated as a failed upload.
                    if (file == null) {
                        dismissProgressDialog();
                        showShortToast(R.string.action_failed);
                    } else if (StringUtils.isBlank(file.getId())) {
                        dismissProgressDialog();
                        showShortToast(R.string.action_failed);
                    } else {
                        subscriberId = file.getId();
                        UserBatchRequest userBatchRequest = new UserBatchRequest();
                        UserBatchRequest.UserInfo2 info = new UserBatchRequest.UserInfo2();
                        // Long.parseLong requires the user id to be numeric and throws
                        // NumberFormatException otherwise; the same holds for groupId below.
                        info.setId(Long.parseLong(userId));
                        info.setAvatar(subscriberId);
                        info.setStatus("1");
                        dismissProgressDialog();
                        List<UserBatchRequest.UserInfo2> list = new ArrayList<UserBatchRequest.UserInfo2>();
                        list.add(info);
                        userBatchRequest.setUsers(list);

                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.setUserId(userId);
                        contactInfo.setAvatar(subscriberId);

                        // The new file id is sent with addGroupMember for this group and user. The
                        // batch request and contact objects built above are not passed to that
                        // call.
                        initHandler();
                        GroupManager groupMgr = new GroupManager(getActivity());
                        groupMgr.addGroupMember(Long.parseLong(groupId), subscriberId, userId, new ResponseCallback(this));
                    }
                }
                break;
            }
            case 263:{
                // The progress dialog is dismissed first, so it closes on success and on failure
                // alike.
                dismissProgressDialog();
                BaseResponse response = (BaseResponse) result.getData();
                if (response == null || response.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), result, 0);
                } else {
                    // On success the avatar shown and avatarUrl both become the uploaded file id,
                    // so tapping the avatar opens the new image.
                    ImageDisplay.showSubscriberAvatar(avatarView, subscriberId);
                    avatarUrl = subscriberId;
                    showShortToast(R.string.action_successful);
                }
            }
            break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both title buttons start hidden, and loadSubscriberDetail later shows exactly one,
        // depending on whether the group is cached.
        ViewUtil.setTitle(this, getString(R.string.subscriber_about_title));

        ViewUtil.showLeftBackButton(view, this);
        moreButton = ViewUtil.showRightImageButton(view, R.drawable.ic_more, this);
        rightButton = ViewUtil.showRightTextButton(view, R.string.subscriber_title, this);

        moreButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);

        avatarItem = view.findViewById(R.id.avatar_item);
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        // The avatar image itself opens a full-screen viewer and always has a listener, while its
        // row only gets one when editing is allowed.
        avatarView.setOnClickListener(this);
        avatarArrow = (ImageView) view.findViewById(R.id.avatar_arrow);
        nameItem = view.findViewById(R.id.name_item);
        nameText = (TextView) view.findViewById(R.id.name);
        nameArrow = (ImageView) view.findViewById(R.id.name_arrow);
        numberText = (TextView) view.findViewById(R.id.number);
        infoItem = view.findViewById(R.id.info_item);
        infoText = (TextView) view.findViewById(R.id.info);
        infoArrow = (ImageView) view.findViewById(R.id.info_arrow);

        ViewUtil.setBackgroundWithPadding(nameItem, R.drawable.bg_pref_item_divider_none);

        // Loading runs only after every view field is assigned, because it writes to them
        // directly.
        loadSubscriberDetail();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // A dialog that is already showing is left as it is. An existing one has its items
            // recycled before the same two are added again.
            if (titleMenu == null || !titleMenu.isShowing()) {
                if (titleMenu == null) {
                    titleMenu = new OptionsDialog(getActivity());
                    titleMenu.setListener(this);
                } else {
                    titleMenu.recycleItems();
                }

                // Code 0 is the unsubscribe action handled in onItemSelected.
                titleMenu.addItem(0, getString(R.string.subscriber_cancel));

                // [取消]
                titleMenu.addItem(1, getString(R.string.cancel));
                titleMenu.show();
            }
        } else if (id == R.id.avatar_item) {
            // Without a usable SD card no avatar menu is offered, and the same check is repeated
            // when an item is chosen.
            if (Utility.checkSdCard(getActivity())) {
                if (avatarMenu == null) {
                    avatarMenu = new OptionsDialog(getActivity());
                    avatarMenu.setListener(this);
                    // 更改头像
                    avatarMenu.setTitle(getString(R.string.settings_change_avatar));
                    // 拍照
                    avatarMenu.addItem(3, getString(R.string.capture_image));
                    // 照片
                    avatarMenu.addItem(2, getString(R.string.choose_image));
                }
                if (!avatarMenu.isShowing()) {
                    avatarMenu.show();
                }
            }
        } else if (id == R.id.name_item) {
            if (nameText != null) {
                String nickName = nameText.getText().toString();
                // The editor is started with field 0 and request code 1, and a RESULT_OK result
                // makes onActivityResult reload the details.
                Intent intent = EditGroupInfoField.newIntent(getActivity(), 0, groupId, groupNumber);
                String nameStr = getString(R.string.subscriber_name);
                EditGroupInfoField.putTextExtras(intent, nameStr,
                        nickName, getString(R.string.hint_input_what, nameStr), 0,
                        getString(R.string.hint_input_what, nameStr), 1, true, 32);
                startActivityForResult(intent, 1);
            }
        } else if (id == R.id.info_item) {
            if (infoText != null) {
                String infoStr = infoText.getText().toString();
                // Same flow as the name row but with field 1; it also returns with request code 1.
                Intent intent = EditGroupInfoField.newIntent(getActivity(), 1, groupId, groupNumber);
                String stringInfo = getString(R.string.group_info_group_desc);
                EditGroupInfoField.putTextExtras(intent, stringInfo,
                        infoStr, getString(R.string.hint_input_what, stringInfo), 0, null, 3, true, 100);
                startActivityForResult(intent, 1);
            }
        } else if (id == R.id.avatar) {
            ViewImagesFragment.Image image = new ViewImagesFragment.Image();
            // With no avatar URL, the viewer shows the default cover drawable instead of a remote
            // image.
            if (StringUtils.isBlank(avatarUrl)) {
                image.setResId(R.drawable.bg_default_subscriber_cover_image);
            } else {
                image.setRemotePath(avatarUrl);
            }
            ArrayList<ViewImagesFragment.Image> list = new ArrayList<ViewImagesFragment.Image>();
            list.add(image);
            Intent intent = ViewImages.createImagesIntent(getActivity(), list, 0);
            ViewImages.withSaveEnabled(intent, true);
            startActivity(intent);
        } else if (id == R.id.title_right_btn) {
            // Subscribes using the group id from subscriberInfo and the flag "1"; the reply is
            // handled in onMessageReceived.
            if (subscriberInfo != null) {
                initHandler();
                SubscribeManager mgr = new SubscribeManager(getActivity().getApplicationContext());
                mgr.addSubscribe(subscriberInfo.getGroupId(), UserInfo.getInstance().getUserId(), "1", new ResponseCallback(this));
                showProgressDialog(getString(R.string.group_info_add), true);
            }
        }
    }

    @Override
    public void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        if (titleMenu == dialog) {
            switch (item.getCode()) {
                case 0: {
                    initHandler();
                    SubscribeManager mgr = new SubscribeManager(getActivity().getApplicationContext());
                    // Unsubscribe uses the same addSubscribe call as subscribing, but with the
                    // flag "d" and groupNumber.
                    mgr.addSubscribe(groupNumber, UserInfo.getInstance().getUserId(), "d", new ResponseCallback(this));
                    showProgressDialog(getString(R.string.group_info_exiting), true);
                }
                // Code 1 has no case, so choosing it sends nothing.
                break;
            }
        } else if (dialog == avatarMenu) {
            switch (item.getCode()) {
                case 2:
                    // 选择照片
                    if (Utility.checkSdCard(getActivity())) {
                        // The pick result comes back with request code 3, and capture below uses
                        // request code 2.
                        pendingIntent = ImageIntents.createPickImageIntent();
                        try {
                            // Any exception from starting the activity, such as no app able to
                            // handle it, is logged and shown as a failure toast.
                            startActivityForResult(pendingIntent, 3);
                        } catch (Exception e) {
                            Logger.error("SubscriberDetailFragment", "chooseImage error", e);
                            showShortToast(R.string.action_failed);
                        }
                    }
                    break;
                case 3: {
                    // 拍照
                    if (Utility.checkSdCard(getActivity())) {
                        pendingIntent = ImageIntents
                                .createCaptureIntent(ImageIntents.getCaptureFile().getPath());
                        try {
                            startActivityForResult(pendingIntent, 2);
                        } catch (Exception e) {
                            Logger.error("SubscriberDetailFragment", "captureImage error", e);
                            showShortToast(R.string.action_failed);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are passed to the base class and ignored here, so a
        // cancelled crop uploads nothing.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1: {
                // Request code 1 comes only from the name and description editors, so a saved edit
                // reloads everything from the cache.
                loadSubscriberDetail();
                break;
            }
            case 3: // 选择照片
            case 2: {// 拍照
                // The path is worked out from the stored pendingIntent and the returned data. A
                // blank path or a file that does not exist ends with a failure toast.
                String filePath = FileUtils.getPathFromResult(getActivity(),
                        pendingIntent, data);
                if (!StringUtils.isBlank(filePath) && new File(filePath).exists()) {
                    File file = new File(filePath);
                    // The crop output target depends on the source. After a capture (code 2) the
                    // cropped image overwrites the captured file, while a picked image is cropped
                    // into the capture file.
                    pendingIntent = ImageIntents.createCropIntent(getActivity(), Uri.fromFile(file), 1,
                            1, 640, 640, requestCode == 2 ? file : ImageIntents.getCaptureFile());
                    try {
                        // The crop intent replaces pendingIntent, so the request code 4 branch
                        // reads the cropped file's path.
                        startActivityForResult(pendingIntent, 4);
                    } catch (ActivityNotFoundException e) {
                        Logger.error("SubscriberDetailFragment", "onActivityResult error", e);
                        showShortToast(R.string.action_failed);
                    }
                } else {
                    showShortToast(R.string.action_failed);
                }
                break;
            }
            case 4://上传用户头像
                String filePath = FileUtils.getPathFromResult(getActivity(), pendingIntent,
                        data);
                if (!StringUtils.isBlank(filePath)
                        && new File(filePath).exists()) {
                    initHandler();
                    // getInstance is called before the static upload call, and its return value is
                    // not used.
                    TransferManager.getInstance(getActivity());
                    // The callback wraps this fragment, so the upload reply reaches
                    // onMessageReceived, where the returned file id drives the next request.
                    TransferManager.upload(filePath, null, null, null, new ResponseCallback(
                            this));
                    showProgressDialog(getString(R.string.uploading_avatar), false);
                } else {
                    showShortToast(R.string.action_failed);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialogs are dismissed when the view is destroyed, since they are bound to the window
        // that is going away.
        if (titleMenu != null) {
            titleMenu.dismiss();
            titleMenu.recycleItems();
            // Setting these to null makes onClick create new dialogs for the next view instead of
            // reusing ones tied to the old window.
            titleMenu = null;
        }
        if (avatarMenu != null) {
            avatarMenu.dismiss();
            avatarMenu = null;
        }
    }
}
