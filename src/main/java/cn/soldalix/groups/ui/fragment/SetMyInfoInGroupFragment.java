/*
 * Lets the user change their nickname and avatar within one group. onCreate stores the group
 * arguments, onViewCreated binds the views, and onActivityCreated looks up the user's latest group
 * record to fill the form and set groupServerId, which both save paths need. An avatar change runs
 * as a chain of activity requests: capture (request 0) or pick (request 1), then crop (request 2),
 * then an upload. The upload's result (type 768) is followed by an addRelation request, and
 * onMessageReceived handles that request's result (type 262) the same way as a nickname save
 * started from the title bar.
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

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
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

/**
 *  修改在群组里的个人信息
*/
public final class SetMyInfoInGroupFragment extends BaseFragment implements View.OnClickListener,
        OptionsDialog.OnItemSelectedListener {

    private String groupId;
    /**
     * Taken from the group record's getRId in onActivityCreated and left null when no record is
     * found, in which case both save paths stop short. It must parse as a long, since both
     * addRelation calls pass Long.parseLong of it.
     */
    private String groupServerId;
    private String groupNumber;
    private ImageView avatarView;
    private EditText nicknameView;
    /**
     * The intent most recently started for a result. onActivityResult resolves the returned image
     * path against it, which is why it is replaced with the crop intent before request 2 starts.
     */
    private Intent imageIntent;

    /**
     * Built on the first avatar tap and released in onDestroyView.
     */
    private OptionsDialog actionSheet;

    /**
     * Built on first use in loadAvatar and reused for every later avatar.
     */
    private DisplayImageOptions avatarOptions;

    /**
     * Puts both values under the keys that onCreate reads back; onActivityCreated also rereads
     * "group_number" for its lookup.
     */
    public static SetMyInfoInGroupFragment newInstance(String groupId, String groupNumber) {
        Bundle args = new Bundle(2);
        args.putString("group_id", groupId);
        args.putString("group_number", groupNumber);
        SetMyInfoInGroupFragment fragment = new SetMyInfoInGroupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Display the thumbnail picture.
     *
     * @param avatarUrl The thumbnail picture.
     */
    private void loadAvatar(String avatarUrl) {
        // Loads only when the value is non-blank and the device reports a network connection.
        // Otherwise cancelDisplay is called on the view and the default avatar drawable is set, so
        // a blank value or an offline device always ends with the default image.
        if (!StringUtils.isBlank(avatarUrl) && NetworkUtils.isConnected()) {
            if (this.avatarOptions == null) {
                // Images are cached in memory and on disk and rounded by the circle
                // post-processor. The default avatar is shown while loading, on failure and for an
                // empty URI.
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
        return inflater.inflate(R.layout.set_my_info_in_group, container, false);
    }

    @Override
    public final void onItemSelected(OptionsDialog optionsDialog, OptionsDialog.Item item) {
        // Item codes match those passed to addItem in onClick. Code 1 picks an image and starts
        // request 1; code 2 captures a photo into the file from getCaptureFile and starts request
        // 0. No request starts when the storage check fails.
        if (optionsDialog == actionSheet) {
            switch (item.getCode()) {
                case 1:
                    if (Utility.checkSdCard(getActivity())) {
                        imageIntent = ImageIntents.createPickImageIntent();
                        try {
                            // Any exception from starting the activity, not only a missing
                            // handler, is logged and reported with the failure toast.
                            startActivityForResult(imageIntent, 1);
                        } catch (Exception e) {
                            Logger.error("SetMyInfoInGroupFragment", "chooseImage error", e);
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
                            Logger.error("SetMyInfoInGroupFragment", "captureImage error", e);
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
        // Stops once the fragment is detached, because the handlers below use the activity, the
        // toasts and the progress dialog.
        if (!isAdded()) {
            return;
        }
        ResponseHeader header = response.getHeader();
        switch (header.getType()) {
            // Result of an addRelation request. On a success code of 1, the request's
            // RelationParams decide the outcome: when their getNickname value is non-null, the
            // progress dialog closes and that value goes to loadAvatar; when it is null, the
            // fragment finishes with a null result intent. Any other code, or missing data, closes
            // the dialog and shows the server error.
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
                FileResponse fileResponse = (FileResponse) response.getData();
                if (fileResponse != null && fileResponse.getCode() == 1) {
                    FileResponse.FileInfo file = fileResponse.getFile();
                    if (file != null && !StringUtils.isBlank(file.getId())) {
                        // With a known groupServerId, the file id goes to addRelation as its third
                        // argument with a null nickname. The return leaves the progress dialog
                        // open until the type 262 result arrives. Without a groupServerId, the
                        // dialog simply closes.
                        if (groupServerId != null) {
                            initHandler();
                            new GroupManager(getActivity().getApplicationContext())
                                    .addRelation(groupNumber, null, file.getId(),
                                            UserInfo.getInstance().getUserId(),
                                            Long.parseLong(groupServerId),
                                            new ResponseCallback(this));
                            return;
                        }
                        dismissProgressDialog();
                    } else {
                        dismissProgressDialog();
                        showLongToast(R.string.action_failed);
                    }
                } else {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so nicknameView and avatarView are already bound here. The
        // lookup passes the current user id as both of its user arguments.
        Bundle args = getArguments();
        if (args != null) {
            String groupNumber = args.getString("group_number");
            DataHelper.GroupStudent student = DataHelper.GroupStudent.queryLatest(
                    getActivity(), groupNumber, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
            if (student != null) {
                groupServerId = student.getRId();
                String nickname = student.getName();
                if (nickname != null) {
                    nicknameView.setText(nickname);
                    // Puts the cursor after the prefilled nickname.
                    nicknameView.setSelection(nicknameView.getText().length());
                }
                loadAvatar(student.getAvatar());
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled camera, chooser or crop, goes to
        // the superclass and ends the chain.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 0:
            case 1: {
                // Requests 0 and 1 both lead to the crop step. A captured photo is cropped into
                // its own file, while a picked image's crop output goes to the capture file, so
                // the picked file is never the output.
                String path = FileUtils.getPathFromResult(getActivity(), imageIntent, data);
                if (!StringUtils.isBlank(path) && (new File(path)).exists()) {
                    File file = new File(path);
                    imageIntent = ImageIntents.createCropIntent(
                            getActivity(),
                            Uri.fromFile(file), 1, 1, 640, 640,
                            requestCode == 0 ? file : ImageIntents.getCaptureFile());
                    try {
                        // The crop result comes back as request 2, which uploads the file.
                        startActivityForResult(imageIntent, 2);
                    } catch (ActivityNotFoundException e) {
                        Logger.error("SetMyInfoInGroupFragment", "onActivityResult error", e);
                        showShortToast(R.string.action_failed);
                    }
                } else {
                    showShortToast(R.string.action_failed);
                }
                break;
            }
            case 2:
                // Resolved against the crop intent held in imageIntent. When the file exists, the
                // upload starts and the progress dialog stays up through the upload and through
                // the relation request that its result triggers.
                String path = FileUtils.getPathFromResult(getActivity(), imageIntent, data);
                if (!StringUtils.isBlank(path) && (new File(path)).exists()) {
                    initHandler();
                    TransferManager transferManager = TransferManager.getInstance(getActivity());
                    transferManager.upload(path, null, null, null, new ResponseCallback(SetMyInfoInGroupFragment.this));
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
            Activity activity = getActivity();
            activity.onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // Nothing is sent without a group number and server id; a missing server id happens
            // when onActivityCreated found no group record.
            if (groupNumber == null || groupServerId == null) {
                return;
            }
            // Trimmed, so a nickname made only of spaces counts as empty and shows the hint toast.
            String nick = nicknameView.getText().toString().trim();
            if (nick.length() <= 0) {
                showShortToast(R.string.set_my_info_in_group_hint_name);
                return;
            }
            KeyboardUtils.hideKeyboard(getActivity(), getView());
            initHandler();
            // Nickname save: passes the nickname with a null third argument, and its result comes
            // back as type 262.
            new GroupManager(getActivity().getApplicationContext())
                    .addRelation(groupNumber, nick, null,
                            UserInfo.getInstance().getUserId(),
                            Long.parseLong(groupServerId),
                            new ResponseCallback(SetMyInfoInGroupFragment.this));
            showProgressDialog(getString(R.string.submitting_data), false);
        } else if (id == R.id.avatar && Utility.checkSdCard(getActivity())) {
            if (actionSheet == null) {
                actionSheet = new OptionsDialog(getActivity());
                actionSheet.setListener(this);
                actionSheet.setTitle(getString(R.string.settings_change_avatar));
                // Codes 2 and 1 are the ones onItemSelected switches on. The isShowing check below
                // keeps a second tap from showing the sheet again.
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
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("group_id");
            groupNumber = args.getString("group_number");
        }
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
        // Both title buttons send their clicks to onClick, which tells them apart by view id.
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, R.string.set_my_info_in_group_title);
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        nicknameView = (EditText) view.findViewById(R.id.nickname);
    }
}
