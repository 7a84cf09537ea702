/*
 * Edits the nickname and avatar of the signed-in user or, when the arguments set
 * "modify_children_info", of the member named by "contact_id". onActivityCreated fills the form
 * from the stored profile or member record. An avatar that is picked or captured, then cropped, is
 * uploaded, and only its file id is kept in avatarUrl. The right title button submits only what
 * differs from the stored record. After a successful submit, the screen opens the same editor for
 * the first entry of childList, or the main screen when childList is empty, and finishes its
 * activity.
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
import android.widget.EditText;
import android.widget.ImageView;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.provider.ChatMember;
import cn.soldalix.groups.logic.provider.model.UserProfile;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.UserBatchRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.SetUserInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.util.FileUtils;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.ImageIntents;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to setting user information.
 *
 */
public final class SetUserInfoFragment extends BaseFragment implements View.OnClickListener, OptionsDialog.OnItemSelectedListener {

    // 联系人信息
    private UserProfile contactInfo;
    // 联系人id
    private String contactId;
    /**
     * Avatar file id to submit. It starts as the stored avatar and is replaced by the uploaded
     * file's id; onClick compares it with the stored value to decide whether the avatar changed.
     */
    private String avatarUrl;

    private ImageView avatarView;
    private EditText nicknameView;
    private Intent imageIntent;

    private OptionsDialog actionSheet;

    private DisplayImageOptions avatarOptions;

    /**
     * Set only when onClick sends a submission, so a type 6 or 8 result moves to the next screen
     * only after this instance has submitted.
     */
    private boolean submitted;

    /**
     * The bundle must not be null, because onCreate reads it without a check. It carries
     * "contact_id" and, optionally, "modify_children_info".
     */
    public static SetUserInfoFragment newInstance(Bundle args) {
        SetUserInfoFragment fragment = new SetUserInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in onCreate from "modify_children_info". It chooses the record lookup, the title and
     * which UserManager call submits.
     */
    private boolean isChildInfo=false;
    private List<ChatMember> childList;

    /**
     * Display the thumbnail picture.
     *
     * @param avatarUrl The thumbnail picture.
     */
    private void loadAvatar(String avatarUrl) {
        // Loads only for a non-blank value while the device reports a network connection.
        // Otherwise cancelDisplay is called on the view and the default drawable is set, so blank
        // or offline always shows the default avatar.
        if (!StringUtils.isBlank(avatarUrl) && NetworkUtils.isConnected()) {
            if (this.avatarOptions == null) {
                // Built once and reused. Images are cached in memory and on disk, rounded by the
                // circle post-processor, and replaced by the default avatar while loading, on
                // failure and for an empty URI.
                this.avatarOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .resetViewBeforeLoading(true)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .showImageForEmptyUri(R.drawable.ic_avatar_def) // resource or drawable
                        .showImageOnFail(R.drawable.ic_avatar_def) // resource or drawable
                        .showImageOnLoading(R.drawable.ic_avatar_def) // resource or drawable
                        .postProcessor(new ImageDisplay.CircleBitmapProcessor())
                        .build();
            }
            ImageDisplay.displayWithOptions(avatarView, avatarUrl, this.avatarOptions, 1, null);
        } else {
            ImageDisplay.cancelDisplay(avatarView);
            avatarView.setImageResource(R.drawable.ic_avatar_def);
        }
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.set_user_info, container, false);
    }

    @Override
    public final void onItemSelected(OptionsDialog optionsDialog, OptionsDialog.Item item) {
        // Code 1 starts image picking as request 1, and code 2 starts a capture into the
        // getCaptureFile file as request 0. Both codes match the addItem calls in onClick, and
        // neither starts anything when the storage check fails.
        if (optionsDialog == actionSheet) {
            switch (item.getCode()) {
                case 1:
                    if (Utility.checkSdCard(getActivity())) {
                        imageIntent = ImageIntents.createPickImageIntent();
                        try {
                            startActivityForResult(imageIntent, 1);
                        } catch (Exception e) {
                            Logger.error("SetUserInfoFragment", "chooseImage error", e);
                            showShortToast(R.string.action_failed);
                        }
                    }
                    break;
                case 2:
                    if (Utility.checkSdCard(getActivity())) {
                        File file = ImageIntents.getCaptureFile();
                        imageIntent = ImageIntents.createCaptureIntent(file.getPath());
                        try {
                            startActivityForResult(imageIntent, 0);
                        } catch (Exception e) {
                            Logger.error("SetUserInfoFragment", "captureImage error", e);
                            showShortToast(R.string.action_failed);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Stops once the fragment is detached, since every branch below touches the activity,
        // toasts or the dialog.
        if (!isAdded()) {
            return;
        }
        ResponseHeader header = response.getHeader();
        switch (header.getType()) {
            //提交用户信息
            case 6:
            // Submit result. The progress dialog closes first. On a success code of 1, the current
            // avatar is shown again. If this instance submitted, the fragment then either opens
            // SetUserInfo for the first childList entry with the children flag set, or starts
            // MGApp's main intent when childList is empty. Either way the activity finishes.
            case 8: {
                dismissProgressDialog();
                BaseResponse baseResponse = (BaseResponse) response.getData();
                if (baseResponse != null && baseResponse.getCode() == 1) {
                    if (!StringUtils.isBlank(avatarUrl)) {
                        loadAvatar(avatarUrl);
                    }
                    showShortToast(R.string.action_successful);
                    if(submitted){
                        if(childList!=null&&!childList.isEmpty()){
                            Intent i=SetUserInfo.createIntent(getActivity(),childList.get(0).getChatId());
                            SetUserInfo.putModifyChildrenInfo(i);
                            startActivity(i);
                            getActivity().finish();
                        }else {
                            MGApp.getInstance();
                            Intent intent = MGApp.getMainIntent(getActivity());
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
            // On a success code of 1, RelationParams from the header decide the outcome. A
            // non-null getNickname value keeps the screen open and goes to loadAvatar; a null one
            // finishes with a null result intent.
            case 262: {
                //保存成功
                BaseResponse baseResponse = (BaseResponse) response.getData();
                if (baseResponse != null && baseResponse.getCode() == 1) {
                    GroupManager.RelationParams params = (GroupManager.RelationParams) header.getExtra();
                    String avatar = params.getNickname();
                    if (avatar != null) {
                        dismissProgressDialog();
                        showShortToast(R.string.action_successful);
                        loadAvatar(avatar);
                    } else {
                        showShortToast(R.string.action_successful);
                        finishWithResult((Intent) null);
                    }
                } else {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
            //上传头像
            case 768: {
                // The dialog closes right away, because the upload only sets avatarUrl and shows
                // it. The profile is saved later by the right title button, which then sees
                // avatarUrl differ from the stored avatar. Every failing branch leaves avatarUrl
                // unchanged.
                dismissProgressDialog();
                FileResponse fileResponse = (FileResponse) response.getData();
                if (fileResponse != null && fileResponse.getCode() == 1) {
                    FileResponse.FileInfo file = fileResponse.getFile();
                    if (file != null && !StringUtils.isBlank(file.getId())) {
                        avatarUrl = file.getId();
                        if (!StringUtils.isBlank(avatarUrl)) {
                            loadAvatar(avatarUrl);
                        }
                    } else {
                        showLongToast(R.string.action_failed);
                    }
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child flag selects a member lookup by contactId instead of the user's own profile.
        // When no record is found, contactInfo and avatarUrl stay null, and onClick then treats
        // both fields as changed.
        if(!isChildInfo){
            contactInfo = UserProfile.queryProfile(getActivity(), UserInfo.getInstance().getUserId());
        }else{
            contactInfo=ChatMember.queryMember(getActivity(),UserInfo.getInstance().getUserId(),contactId);
        }

        if (contactInfo != null) {
            // A blank stored name leaves the field as inflated.
            if (!StringUtils.isBlank(contactInfo.getName())) {
                nicknameView.setText(StringUtils.nullToEmpty(contactInfo.getName()));
                nicknameView.setSelection(nicknameView.getText().length());
            }
            loadAvatar(contactInfo.getAvatar());
            // Because avatarUrl starts equal to the stored avatar, an untouched avatar is left out
            // of the submission.
            avatarUrl = contactInfo.getAvatar();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK, such as a cancelled camera, chooser or crop, goes to the
        // superclass and ends the chain.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 0:
            case 1: {
                // Requests 0 and 1 both lead to the crop step. A captured photo is cropped into
                // its own file, while a picked image's crop output goes to the capture file.
                String path = FileUtils.getPathFromResult(getActivity(), imageIntent, data);
                if (!StringUtils.isBlank(path) && (new File(path)).exists()) {
                    File file = new File(path);
                    imageIntent = ImageIntents.createCropIntent(
                            getActivity(),
                            Uri.fromFile(file), 1, 1, 640, 640,
                            requestCode == 0 ? file : ImageIntents.getCaptureFile());
                    try {
                        // The crop result returns as request 2.
                        startActivityForResult(imageIntent, 2);
                    } catch (ActivityNotFoundException e) {
                        Logger.error("SetUserInfoFragment", "onActivityResult error", e);
                        showShortToast(R.string.action_failed);
                    }
                } else {
                    showShortToast(R.string.action_failed);
                }
                break;
            }
            case 2:
                // Resolved against the crop intent held in imageIntent. An existing file is
                // uploaded, and its result arrives as type 768.
                String path = FileUtils.getPathFromResult(getActivity(), imageIntent, data);
                if (!StringUtils.isBlank(path) && (new File(path)).exists()) {
                    initHandler();
                    TransferManager transferManager = TransferManager.getInstance(getActivity());
                    transferManager.upload(path, null, null, null, new ResponseCallback(SetUserInfoFragment.this));
                    showProgressDialog(getString(R.string.uploading_avatar), false);
                } else {
                    showShortToast(R.string.action_failed);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            // The back arrow logs out through Utility.logout. UserInfoBackListener finishes the
            // activity once the logout reports done.
            Utility.logout(getActivity(), new UserInfoBackListener(this));
        } else if (id == R.id.title_right_img_btn || id == R.id.title_right_btn) {
            String nickname = nicknameView.getText().toString();
            // The nickname is checked for blankness but is sent as typed, without trimming.
            if (StringUtils.isBlank(nickname)) {
                showShortToast(R.string.user_info_input_nike_empty);
            }else if (contactInfo == null || !StringUtils.isEqual(avatarUrl, contactInfo.getAvatar())
                    || !StringUtils.isEqual(nickname, contactInfo.getName())) {
                submitted=true;
                //向服务器提交用户信息
				UserBatchRequest usersInfoRequest = new UserBatchRequest();
				UserBatchRequest.UserInfo2 users2=new UserBatchRequest.UserInfo2();
				// contactId must parse as a long; a null or non-numeric id throws
				// NumberFormatException here.
				users2.setId(Long.parseLong(contactId));
				if(contactInfo == null || !StringUtils.isEqual(nickname, contactInfo.getName())){
					users2.setName(nickname);
				}
				if(contactInfo == null || !StringUtils.isEqual(avatarUrl, contactInfo.getAvatar())){
					users2.setAvatar(avatarUrl);
				}
				users2.setStatus("1");
				// The batch request carries a single user entry.
				List<UserBatchRequest.UserInfo2> userInfos=new ArrayList<UserBatchRequest.UserInfo2>();
				userInfos.add(users2);
				usersInfoRequest.setUsers(userInfos);

                initHandler();
                // The same changed fields are copied into a ContactInfo keyed by contactId, and
                // both objects go to UserManager.
                ContactInfo params=new ContactInfo();
                params.setUserId(contactId);
                if(contactInfo == null || !StringUtils.isEqual(nickname, contactInfo.getName())){
                    params.setName(nickname);
                }
                if(contactInfo == null || !StringUtils.isEqual(avatarUrl, contactInfo.getAvatar())){
                    params.setAvatar(avatarUrl);
                }
                initHandler();
                // The user's own profile is sent through submitUserProfile; a child's is sent
                // through deleteChannel with the same three arguments.
                if(!isChildInfo) {
                    UserManager userManager = new UserManager(getActivity());
                    userManager.submitUserProfile(usersInfoRequest, params, new ResponseCallback(SetUserInfoFragment.this));
                }else{
                    UserManager userManager = new UserManager(getActivity().getApplicationContext());
                    userManager.deleteChannel(usersInfoRequest, params, new ResponseCallback(SetUserInfoFragment.this));
                }
            }
        } else if (id == R.id.avatar && Utility.checkSdCard(getActivity())) {
            if (actionSheet == null) {
                actionSheet = new OptionsDialog(getActivity());
                actionSheet.setListener(this);
                actionSheet.setTitle(getString(R.string.settings_change_avatar));
                actionSheet.addItem(2, getString(R.string.capture_image));
                actionSheet.addItem(1, getString(R.string.choose_image));
            }
            if (!actionSheet.isShowing()) {
                actionSheet.show();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle=getArguments();
        // Reads getArguments without a null check, which is why newInstance needs a non-null
        // bundle.
        isChildInfo=bundle.getBoolean("modify_children_info",false);
        contactId=bundle.getString("contact_id");
        // childList is queried once: the children still to edit after this one (all of them after
        // the user's own profile). onViewCreated and onMessageReceived both read it.
        childList=ChatMember.queryOtherMembers(getActivity(),UserInfo.getInstance().getUserId(),contactId);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cleared and dropped so that onClick builds a new sheet for the next view.
        if (actionSheet != null) {
            actionSheet.clear();
            actionSheet = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        nicknameView = (EditText) view.findViewById(R.id.nickname);
        // The title follows the child flag. The right button is a text button with the
        // register_input_mobile_act_next string when childList has entries, and the ok image
        // otherwise.
        if(!isChildInfo)
            ViewUtil.setTitle(this, getString(R.string.user_info_title));
        else
            ViewUtil.setTitle(this, getString(R.string.user_info_children_title));
        ViewUtil.showLeftBackButton(view, this);
        if(childList!=null&&!childList.isEmpty())
            ViewUtil.showRightTextButton(view, R.string.register_input_mobile_act_next,this);
        else
            ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
        avatarView.setOnClickListener(this);
    }
}
