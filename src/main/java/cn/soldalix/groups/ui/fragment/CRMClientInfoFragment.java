/*
 * Shows a CRM client's profile (avatar, name, description) with links to its contacts, more info
 * and managers, plus a menu to exit the client. onCreate reads "group_id" and "group_number";
 * onViewCreated binds the rows; onActivityCreated fills them from the cached Group row and makes
 * them editable only when the current user's latest member type is "1". Changing the avatar is a
 * chain of steps: menu, then pick (request 4) or capture (request 3), then crop (5), then upload,
 * then reply 768, which sends updateClient, then reply 4097, which reloads the image and
 * broadcasts the new file id. pendingIntent and avatarFileId carry state between these steps.
 * Exiting runs from menu item 0 through exitClient to reply 4101, which leaves the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper.Group;
import cn.soldalix.groups.logic.provider.DataHelper.GroupStudent;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.CRMClientContactList;
import cn.soldalix.groups.ui.CRMClientMoreInfo;
import cn.soldalix.groups.ui.CRMEditClientInfoField;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.GroupManagers;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ManagerAvatarsBar;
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

/**
 * Listens both to its own row clicks and to two option dialogs, and tells the dialogs apart by
 * comparing object identity.
 */
public final class CRMClientInfoFragment extends BaseFragment implements View.OnClickListener,
        OptionsDialog.OnItemSelectedListener {

    /**
     * The last intent started for a result in the avatar chain. FileUtils.getPathFromResult reads
     * it together with the returned data, so it must still be the pick, capture or crop intent
     * whose result is arriving.
     */
    private Intent pendingIntent;

    private ImageView avatarView;
    private TextView nameView;
    private TextView descView;

    /**
     * Can be null if the layout lacks the view, which is why each use is null-checked.
     */
    private ManagerAvatarsBar managerAvatarsBar;

    /**
     * Created on first use and reused after that. onDestroyView dismisses it and sets it to null.
     */
    private OptionsDialog exitMenu;
    private OptionsDialog avatarMenu;

    /**
     * Id of the file from the last successful upload. It is set in the 768 branch and read in the
     * 4097 branch, and stays null until an upload succeeds.
     */
    private String avatarFileId;
    /**
     * Cached Group row, or null if the client is not in the local cache. While it is null, the
     * name, description, contacts, more-info and managers rows do nothing when clicked.
     */
    private Group clientInfo;

    private String groupNumber;
    private String groupId;

    public static CRMClientInfoFragment newInstance(Bundle args) {
        CRMClientInfoFragment f = new CRMClientInfoFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * A blank url or no network cancels any pending load and shows the default cover at once.
     * Otherwise the image is loaded, cached in memory and on disk, scaled exactly and cropped to a
     * circle, with the same default cover used while loading and on an empty uri or failure.
     */
    private void loadAvatar(String url) {
        if (StringUtils.isBlank(url) || !NetworkUtils.isNetworkConnected()) {
            ImageDisplay.cancelDisplay(avatarView);
            avatarView.setImageResource(R.drawable.ic_group_cover_small);
            return;
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder().
                cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).
                showImageForEmptyUri(R.drawable.ic_group_cover_small).
                showImageOnFail(R.drawable.ic_group_cover_small).
                showImageOnLoading(R.drawable.ic_group_cover_small).
                postProcessor(new ImageDisplay.CircleBitmapProcessor()).
                build();
        ImageDisplay.displayWithOptions(avatarView,
                url,
                options,
                1,
                null);
    }

    /**
     * Used for read-only rows: hides the arrow and sets the value view's right margin from
     * pref_item_value_margin_right. The cast requires the value view's layout params to be
     * MarginLayoutParams.
     */
    private void adjustValueRow(View view, int valueId) {
        view.findViewById(R.id.arrow).setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.findViewById(valueId).getLayoutParams();
        lp.rightMargin = getResources().getDimensionPixelOffset(R.dimen.pref_item_value_margin_right);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.crm_client_info, container, false);
    }

    @Override
    public void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        if (dialog == avatarMenu) {
            // Codes match the items avatarMenu adds: 1 chooses an existing image and 2 captures a
            // new one.
            switch (item.getCode()) {
                case 1: {
                    // Without a usable SD card nothing is launched and pendingIntent is left
                    // unchanged.
                    if (Utility.checkSdCard(getActivity())) {
                        pendingIntent = ImageIntents.createPickImageIntent();
                        try {
                            // If launching fails, the error is logged and a toast is shown;
                            // pendingIntent still holds the unused intent.
                            startActivityForResult(pendingIntent, 4);
                        } catch (Exception e) {
                            Logger.e("CRMClientInfoFragment", "chooseImage error", e);
                            showShortToast(R.string.action_failed);
                        }
                    }
                    break;
                }
                case 2: {
                    if (Utility.checkSdCard(getActivity())) {
                        // The camera writes to the path of ImageIntents.getCaptureFile(). Request
                        // code 3 later tells onActivityResult that this file is the one to crop.
                        pendingIntent = ImageIntents.createCaptureIntent(ImageIntents.getCaptureFile().getPath());
                        try {
                            startActivityForResult(pendingIntent, 3);
                        } catch (Exception e) {
                            Logger.e("CRMClientInfoFragment", "captureImage error", e);
                            showShortToast(R.string.action_failed);
                        }
                    }
                    break;
                }
            }
            return;
        } else if (dialog == exitMenu) {
            switch (item.getCode()) {
                // Only the exit item (code 0) acts; the cancel item (code 1) has no case and just
                // closes the menu.
                case 0: {
                    // Finds the current user's latest membership row in this client. Its r id is
                    // what exitClient receives; if there is no row, no dialog is shown and no
                    // request is sent.
                    GroupStudent student = GroupStudent.queryLatest(getActivity(),
                            groupNumber, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
                    if (student != null) {
                        // initHandler is called before each request that reports back through
                        // ResponseCallback(this), here and in the upload and update paths.
                        initHandler();
                        showProgressDialog(getString(R.string.submitting_data), false);
                        new CrmManager(getActivity().getApplicationContext()).exitClient(student.getRId(),
                                groupNumber,
                                UserInfo.getInstance().getUserId(),
                                new ResponseCallback(this));
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {

            // cover image uploaded: set it as the client's logo
            case 768: {
                FileResponse fileResponse = (FileResponse) response.getData();
                // A failure here ends the avatar chain, so the progress dialog shown when the
                // upload started is dismissed first.
                if (fileResponse == null || fileResponse.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }
                FileResponse.FileInfo file = fileResponse.getFile();
                // A successful code is not enough: without a non-blank file id there is nothing to
                // set as the logo.
                if (file == null || StringUtils.isBlank(file.getId())) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }
                avatarFileId = file.getId();
                GroupInfo2 groupInfo2 = new GroupInfo2();
                groupInfo2.setLogo(file.getId());
                // groupId comes from the arguments as a string. If it is null or not numeric, the
                // NumberFormatException is logged and the update is still sent without an id.
                try {
                    groupInfo2.setId(Long.parseLong(groupId));
                } catch (Exception e) {
                    Logger.e("CRMClientInfoFragment", "parseLong error", e);
                }
                // The progress dialog is kept open here and is closed in the 4097 branch.
                initHandler();
                new CrmManager(getActivity().getApplicationContext()).updateClient(groupInfo2,
                        UserInfo.getInstance().getUserId(), new ResponseCallback(this));
                break;
            }

            case 4097: {
                // The 4097 reply ends the avatar chain, so the dialog is dismissed whether it
                // succeeded or not.
                dismissProgressDialog();
                GroupListResp resp = (GroupListResp) response.getData();
                // Success needs code 1 and an avatarFileId stored by this fragment's own upload.
                // An update reply that arrives before any upload shows an error.
                if (resp != null && resp.getCode() == 1 && avatarFileId != null) {
                    loadAvatar(avatarFileId);
                    // A local broadcast tells listeners about the new cover. Its group number and
                    // file id extras are added only when the cached clientInfo was found.
                    Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.EDIT_GROUP_AVATAR");
                    if (clientInfo != null) {
                        intent.putExtra("group_number", groupNumber);
                        intent.putExtra("file_id", avatarFileId);
                    }
                    GroupManager.sendLocalBroadcast(getActivity(), intent);
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }

            // On success the screen is left through popOrFinish; on failure the progress dialog
            // from the exit request is dismissed and an error is shown.
            case 4101: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                } else {
                    popOrFinish();
                }
                break;
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = UserInfo.getInstance().getUserId();
        // Reads from the local cache only. If the row is missing, the name, description and avatar
        // stay empty and no managers are fetched.
        clientInfo = Group.queryByNumber(getActivity(),
                CacheContract.G.URI, groupNumber, userId);
        if (clientInfo != null) {
            nameView.setText(StringUtils.nullToEmpty(clientInfo.getName()));
            descView.setText(StringUtils.nullToEmpty(clientInfo.getDesc()));
            loadAvatar(clientInfo.getLogo());
            if (managerAvatarsBar != null) {
                managerAvatarsBar.fetchManagers(groupNumber, userId);
            }
        }
        View view = getView();
        // The view can be gone by this point; the checks below need its rows.
        if (view == null) {
            return;
        }
        String type = GroupStudent.queryLatestType(getActivity(), groupNumber, userId, userId);
        // Member type "1" makes avatar, name and description clickable for editing. Any other type
        // hides their arrows instead. The avatar ImageView keeps the listener set in
        // onViewCreated, so the full image can still be opened.
        if ("1".equals(type)) {
            view.findViewById(R.id.avatar).setOnClickListener(this);
            view.findViewById(R.id.name).setOnClickListener(this);
            view.findViewById(R.id.desc).setOnClickListener(this);
        } else {
            adjustValueRow(view.findViewById(R.id.avatar), R.id.icon);
            adjustValueRow(view.findViewById(R.id.name), R.id.value);
            adjustValueRow(view.findViewById(R.id.desc), R.id.value);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results, including ones from the pick, capture and crop steps, go to
        // the superclass and the avatar chain simply stops.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // name or description edited
            case 1:
            // After either edit screen returns OK, the group is re-read from the local cache
            // rather than taken from the result intent, and the avatar is refreshed as well.
            case 6: {
                Group group = Group.queryByNumber(getActivity(),
                        CacheContract.G.URI, groupNumber, UserInfo.getInstance().getUserId());
                if (group != null) {
                    nameView.setText(StringUtils.nullToEmpty(group.getName()));
                    descView.setText(StringUtils.nullToEmpty(group.getDesc()));
                    loadAvatar(group.getLogo());
                    clientInfo = group;
                }
                break;
            }

            // image captured (3) or picked (4): crop it next
            case 3:
            case 4: {
                // Both branches resolve the path through pendingIntent, which at this point is the
                // pick or capture intent that produced this result.
                String path = FileUtils.getPathFromResult(getActivity(), pendingIntent, data);
                if (StringUtils.isBlank(path) || !(new File(path).exists())) {
                    showShortToast(R.string.action_failed);
                    return;
                }
                File file = new File(path);
                Uri avatarUri = Uri.fromFile(file);
                // A captured photo (3) is cropped into its own file. A picked image (4) is cropped
                // into the capture file instead of over the picked file.
                pendingIntent = ImageIntents.createCropIntent(getActivity(), avatarUri,
                        requestCode == 3 ? file : ImageIntents.getCaptureFile());
                try {
                    // Only ActivityNotFoundException is caught here, unlike the pick and capture
                    // launches, which catch any Exception.
                    startActivityForResult(pendingIntent, 5);
                } catch (ActivityNotFoundException e) {
                    Logger.e("CRMClientInfoFragment", "onActivityResult error", e);
                    showShortToast(R.string.action_failed);

                }
                break;
            }

            // cropped image ready to upload
            case 5: {
                // pendingIntent is now the crop intent, so the path resolves to the cropped
                // output.
                String path = FileUtils.getPathFromResult(getActivity(), pendingIntent, data);
                if (StringUtils.isBlank(path) || !(new File(path).exists())) {
                    showShortToast(R.string.action_failed);
                    return;
                }
                initHandler();
                TransferManager.getInstance(getActivity());
                // The upload reply is handled by the 768 branch of onMessageReceived, which
                // continues the chain with updateClient.
                TransferManager.upload(path, null, null, null, new ResponseCallback(this));
                showProgressDialog(getString(R.string.uploading_cover_page), false);
                break;
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();

        } else if (id == R.id.name) {
            if (clientInfo != null) {
                // The same hint text is passed in two argument positions. The name is edited as
                // plain single-line text with a limit of 16, and request code 1 brings the result
                // back.
                String hint = getString(R.string.hint_input_what, getString(R.string.crm_client_info_name));
                Intent intent = CRMEditClientInfoField.newEditIntent(this.getActivity(), groupId, groupNumber);
                EditSingleText.putTextExtras(intent, getString(R.string.crm_client_info_name),
                        clientInfo.getName(), hint,
                        0, hint, InputType.TYPE_CLASS_TEXT, false, 16);
                startActivityForResult(intent, 1);
            }
        } else if (id == R.id.desc) {
            if (clientInfo != null) {
                // The description opens through newViewIntent rather than newEditIntent, with a
                // raw input type of 3, a limit of 100 and request code 6.
                Intent intent = CRMEditClientInfoField.newViewIntent(this.getActivity(), groupId, groupNumber);
                EditSingleText.putTextExtras(intent, getString(R.string.crm_client_info_desc),
                        clientInfo.getDesc(), getString(R.string.hint_input_what, getString(R.string.crm_client_info_desc)),
                        0, null, 3, false, 100);

                startActivityForResult(intent, 6);
            }

        } else if (id == R.id.contacts) {
            if (clientInfo != null) {
                startActivity(CRMClientContactList.newIntent(this.getActivity(),
                        groupId, groupNumber, clientInfo.getName()));
            }

        } else if (id == R.id.activity) {
            if (clientInfo != null) {
                startActivity(CRMClientMoreInfo.newIntent(this.getActivity(),
                        groupId, groupNumber, clientInfo.getName()));
            }

        } else if (id == R.id.managers) {
            if (clientInfo != null) {
                startActivity(GroupManagers.createIntent(this.getActivity(),
                        groupId, groupNumber, clientInfo.getName(), clientInfo.getType()));
            }

        } else if (id == R.id.title_right_img_btn) {
            // If the menu is already showing, a second tap does nothing, so it cannot be shown
            // twice.
            if (exitMenu == null || !exitMenu.isShowing()) {
                if (exitMenu == null) {
                    exitMenu = new OptionsDialog(getActivity());
                    exitMenu.setListener(this);
                    exitMenu.addItem(0, getString(R.string.crm_client_info_exit));
                    exitMenu.addItem(1, getString(R.string.cancel));
                }
                exitMenu.show();
            }

        } else if (id == R.id.avatar) {
            Context context = getActivity();
            // The SD card is checked before the menu opens and again when an item is picked.
            if (!Utility.checkSdCard(getActivity())) {
                return;
            }
            if (avatarMenu == null) {
                avatarMenu = new OptionsDialog(context);
                avatarMenu.setListener(this);
                avatarMenu.setTitle(context.getString(R.string.card_message_list_change_cover));
                // Capture (code 2) is added before choose (code 1), so the display order differs
                // from the numeric codes.
                avatarMenu.addItem(2, context.getString(R.string.capture_image));
                avatarMenu.addItem(1, context.getString(R.string.choose_image));
            }
            if (!avatarMenu.isShowing()) {
                avatarMenu.show();
            }

        } else if (id == R.id.icon) {
            ViewImagesFragment.Image img = new ViewImagesFragment.Image();
            boolean bigPicExist = true;
            // With no logo, a built-in default image is shown and saving is turned off; a remote
            // logo can be saved.
            String coverPath = clientInfo != null ? clientInfo.getLogo() : null;
            if (StringUtils.isBlank(coverPath)) {
                img.setResId(R.drawable.bg_default_group_cover_image);
                bigPicExist = false;
            } else {
                img.setRemotePath(coverPath);
            }
            ArrayList<ViewImagesFragment.Image> images = new ArrayList<ViewImagesFragment.Image>();
            images.add(img);
            Intent intent = ViewImages.createImagesIntent(getActivity(), images, 0);
            ViewImages.withSaveEnabled(intent, bigPicExist);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getString("group_id");
            groupNumber = bundle.getString("group_number");
        }
    }

    @Override
    public void onDestroyView() {
        // managerAvatarsBar is destroyed but not set to null. It is reassigned the next time
        // onViewCreated runs.
        super.onDestroyView();
        if (exitMenu != null) {
            exitMenu.dismiss();
            exitMenu = null;
        }
        if (avatarMenu != null) {
            avatarMenu.dismiss();
            avatarMenu = null;
        }
        if (managerAvatarsBar != null) {
            managerAvatarsBar.destroy();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, R.string.crm_client_info_title);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightImageButton(view, R.drawable.ic_more, this);

        // Each row layout has a key label and a value view. Only the value views are kept, and
        // each row's label is set here.
        View avatar = view.findViewById(R.id.avatar);
        TextView textView = (TextView) avatar.findViewById(R.id.key);
        textView.setText(R.string.group_info_avatar_title);
        // The ImageView's own id is R.id.icon, so tapping it runs the full-image branch of
        // onClick, separate from the avatar row's edit menu.
        avatarView = (ImageView) avatar.findViewById(R.id.icon);
        avatarView.setOnClickListener(this);

        View name = view.findViewById(R.id.name);
        textView = (TextView) name.findViewById(R.id.key);
        textView.setText(R.string.crm_client_info_name);
        nameView = (TextView) name.findViewById(R.id.value);

        View desc = view.findViewById(R.id.desc);
        textView = (TextView) desc.findViewById(R.id.key);
        textView.setText(R.string.crm_client_info_desc);
        descView = (TextView) desc.findViewById(R.id.value);

        View contacts = view.findViewById(R.id.contacts);
        textView = (TextView) contacts.findViewById(R.id.key);
        textView.setText(R.string.crm_client_info_contacts);
        contacts.setOnClickListener(this);
        ViewUtil.setBackgroundWithPadding(contacts, R.drawable.bg_pref_item_divider_none);

        View activity = view.findViewById(R.id.activity);
        textView = (TextView) activity.findViewById(R.id.key);
        textView.setText(R.string.crm_client_info_activity);
        activity.setOnClickListener(this);
        ViewUtil.setBackgroundWithPadding(activity, R.drawable.bg_pref_item_divider_none);

        View managers = view.findViewById(R.id.managers);
        textView = (TextView) managers.findViewById(R.id.key);
        textView.setText(R.string.crm_client_info_managers);
        managers.setOnClickListener(this);
        ViewUtil.setBackgroundWithPadding(managers, R.drawable.bg_pref_item_divider_none);

        managerAvatarsBar = (ManagerAvatarsBar) view.findViewById(R.id.manager_avatars);
    }

}
