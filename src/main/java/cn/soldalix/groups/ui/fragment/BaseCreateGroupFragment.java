/*
 * Base screen for creating a group: a cover image, a name field, and a confirm button that hands
 * the trimmed name and the uploaded cover id to a subclass through onSubmit. Tapping the cover or
 * the camera opens an action sheet. The chosen capture or pick intent leads to a crop intent, and
 * the cropped file is uploaded through TransferManager. The upload reply arrives in
 * onMessageReceived, which stores the cover id and shows the image. mFutureIntent carries each
 * step's intent into the next onActivityResult, because the result path is resolved from it.
 * Subclasses supply the title, the name hint and the submit action.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.transport.ServerUrls;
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

public abstract class BaseCreateGroupFragment extends BaseFragment implements View.OnClickListener,
        OptionsDialog.OnItemSelectedListener {

    private static final String TAG = "BaseCreateGroupFragment";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; code 3 is the crop
     * step, which follows either code 1 or code 2.
     */
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
    private static final int REQUEST_CODE_CHOOSE_IMAGE = 2;
    private static final int REQUEST_CODE_SPECIFIC_REGION_IMAGE = 3;

    /**
     * Item codes for the action sheet, matched in onItemSelected; this numbering is separate from
     * the request codes even though the values overlap.
     */
    private static final int FLAG_ACTION_CODE_CHOOSE_IMAGE = 1;
    private static final int FLAG_ACTION_CODE_CAPTURE_IMAGE = 2;

    /** 上传封面的响应类型 */
    private static final int TYPE_UPLOAD_FILE = 768;

    /**
     * Shows the default cover drawable until an upload succeeds.
     */
    private ImageView mCoverImage;

    private EditText mNameEdit;

    /** 操作选项 */
    private OptionsDialog mActionSheet;

    /** 预先生成的Intent  */
    private Intent mFutureIntent;

    /**
     * Built lazily on the first successful upload and then reused; the empty, failed and loading
     * placeholders are all the default cover drawable.
     */
    private DisplayImageOptions mDisplayImageOptions;

    /** 封面地址 */
    private String coverUrl;

    /** 获取标题 */
    protected CharSequence getTitle() {
        // Returning null leaves the title untouched, because onViewCreated only calls setTitle for
        // a non-null value.
        return null;
    }

    /**
     * 当点击右侧提交时调用
     * @param name 名称
     * @param coverUrl 封面地址(可能为null)
     */
    protected void onSubmit(String name, String coverUrl) {
    }

    /** 获取名称编辑框的提示文字 */
    protected CharSequence getNameHint() {
        // Returning null shows no hint and also turns off the empty-name check in submit.
        return null;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Final, so every subclass shares the create_group layout.
        return inflater.inflate(R.layout.create_group, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both title buttons route to onClick, identified there as title_left_img_btn and
        // title_right_img_btn.
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
        mCoverImage = (ImageView) view.findViewById(R.id.cover_page);
        mCoverImage.setOnClickListener(this);
        mCoverImage.setImageResource(R.drawable.bg_create_group_cover_page);
        mNameEdit = (EditText) view.findViewById(R.id.name);

        view.findViewById(R.id.camera).setOnClickListener(this);
        // A tap anywhere on the wrapper focuses the name field and opens the keyboard.
        view.findViewById(R.id.name_wrapper).setOnClickListener(this);


        CharSequence titleCharSequence = getTitle();
        if (titleCharSequence != null) {
            ViewUtil.setTitle(this, titleCharSequence);
        }

        CharSequence hint = getNameHint();
        if (hint != null) {
            mNameEdit.setHint(hint);
        }

        // Limits the name length through Utility.CharLengthFilter, called with type 0.
        mNameEdit.setFilters(new InputFilter[]{new Utility.CharLengthFilter(getActivity(), (byte) 0)});
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // The reply can arrive after the fragment is detached; without this check, getActivity()
        // and the views below could not be used.
        if (!isAdded()) {
            return;
        }
        ResponseHeader header = response.getHeader();
        switch (header.getType()) {
            case TYPE_UPLOAD_FILE: {
                // Dismissed before any check, so the progress dialog shown in onActivityResult
                // closes on failure as well as on success.
                dismissProgressDialog();
                FileResponse fileResponse = (FileResponse) response.getData();
                // Only a response code of 1 counts as success; a missing body or any other code
                // shows the error message.
                if (fileResponse == null || fileResponse.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    break;
                }
                FileResponse.FileInfo fileInfo = fileResponse.getFile();
                if (fileInfo == null || StringUtils.isBlank(fileInfo.getId())) {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    break;
                }

                // Stores the server file id rather than a full URL; this value is what submit
                // passes on as coverUrl.
                coverUrl = fileInfo.getId();

                // The request key is read from the upload's RequestParam. If it is already a
                // network URL it is displayed directly; otherwise the image is loaded from
                // ServerUrls.getFullUrl of the file id.
                String key = ((TransferManager.RequestParam) header.getExtra()).getKey();
                if (mDisplayImageOptions == null) {
                    mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .showImageForEmptyUri(R.drawable.bg_create_group_cover_page)
                            .showImageOnFail(R.drawable.bg_create_group_cover_page)
                            .showImageOnLoading(R.drawable.bg_create_group_cover_page)
                            .build();
                }

                if (NetworkUtils.isNetworkUrl(key)) {
                    ImageDisplay.displayWithFallback(mCoverImage, key, mDisplayImageOptions, null, R.drawable.bg_create_group_cover_page);
                } else {
                    ImageDisplay.displayWithFallback(mCoverImage, ServerUrls.getFullUrl(coverUrl), mDisplayImageOptions, null, R.drawable.bg_create_group_cover_page);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results go to super unchanged, and mFutureIntent keeps the intent of
        // the step that was abandoned.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_CAPTURE_IMAGE:
            case REQUEST_CODE_CHOOSE_IMAGE: {
                // mFutureIntent is passed in because the capture intent names its output file, so
                // the path can be resolved even when data carries none.
                String path = FileUtils.getPathFromResult(getActivity(), mFutureIntent, data);
                if (StringUtils.isBlank(path) || !new File(path).exists()) {
                    showShortToast(getString(R.string.action_failed));
                    return;
                }

                File file = new File(path);
                // The crop writes over the captured file for a capture, and into the shared
                // capture file for a pick, not into the picked source. Replacing mFutureIntent
                // lets the crop result resolve its path from the crop intent.
                mFutureIntent = ImageIntents.createCropIntent(getActivity(), Uri.fromFile(file),
                        (requestCode == REQUEST_CODE_CAPTURE_IMAGE) ? file : ImageIntents.getCaptureFile());
                try {
                    startActivityForResult(mFutureIntent, REQUEST_CODE_SPECIFIC_REGION_IMAGE);
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG, "onActivityResult error", e);
                    showShortToast(R.string.action_failed);
                }
                break;
            }
            case REQUEST_CODE_SPECIFIC_REGION_IMAGE: {
                // Resolved from the crop intent stored in the previous step.
                String path = FileUtils.getPathFromResult(getActivity(), mFutureIntent, data);
                if (StringUtils.isBlank(path) || !new File(path).exists()) {
                    showShortToast(R.string.action_failed);
                    return;
                }

                // The handler is initialised before the upload is queued. The result of
                // getInstance is discarded, and upload itself is a static call. The reply comes
                // back through ResponseCallback to onMessageReceived.
                initHandler();
                TransferManager.getInstance(getActivity());
                TransferManager.upload(path, null, null, null, new ResponseCallback(this));
                // Stays up until onMessageReceived handles the TYPE_UPLOAD_FILE reply.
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
        } else if (id == R.id.title_right_img_btn) {
            submit();
        } else if (id == R.id.name_wrapper) {
            if (!mNameEdit.isFocused()) {
                mNameEdit.requestFocus();
            }
            KeyboardUtils.showKeyboard(getActivity(), mNameEdit);
        } else if (id == R.id.camera || id == R.id.cover_page) {
            // Created once per view and reused, with capture listed before choose.
            if (mActionSheet == null) {
                mActionSheet = new OptionsDialog(getActivity());
                mActionSheet.setListener(this);
                mActionSheet.setTitle(getString(R.string.card_message_list_change_cover));
                mActionSheet.addItem(FLAG_ACTION_CODE_CAPTURE_IMAGE, getString(R.string.capture_image));
                mActionSheet.addItem(FLAG_ACTION_CODE_CHOOSE_IMAGE, getString(R.string.choose_image));
            }
            // Guards against showing the sheet a second time while it is already open.
            if (!mActionSheet.isShowing()) {
                mActionSheet.show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared and dropped with the view, so a recreated view builds a fresh sheet on its next
        // tap.
        if (mActionSheet != null) {
            mActionSheet.clear();
            mActionSheet = null;
        }
    }

    /**
     * The name is trimmed, and an empty name is blocked only when a hint exists. For example, "  "
     * with the hint "Group name" shows the formatted error toast, while "  " with a null hint
     * calls onSubmit("", coverUrl). coverUrl stays null until an upload succeeds.
     */
    private synchronized void submit() {
        String name = mNameEdit.getText().toString().trim();
        if (name.length() <= 0) {
            String errMessage = null;
            CharSequence nameHint = getNameHint();
            if (nameHint != null) {
                errMessage = getString(R.string.create_group_err_name_empty_fmt, nameHint);
            }
            if (errMessage != null) {
                showShortToast(errMessage);
                return;
            }
        }
        onSubmit(name, coverUrl);
    }

    @Override
    public final void onItemSelected(OptionsDialog d, OptionsDialog.Item item) {
        // Ignores selections from any dialog other than this fragment's action sheet.
        if (d == mActionSheet) {
            switch (item.getCode()) {
                case FLAG_ACTION_CODE_CAPTURE_IMAGE:
                    // Both options require the SD card check. The capture intent is given the
                    // capture file path, and onActivityResult later resolves that path through
                    // mFutureIntent.
                    if (Utility.checkSdCard(getActivity())) {
                        mFutureIntent = ImageIntents.createCaptureIntent(ImageIntents.getCaptureFile().getPath());
                        try {
                            startActivityForResult(mFutureIntent, REQUEST_CODE_CAPTURE_IMAGE);
                        } catch (Exception e) {
                            Logger.error(TAG, "captureImage error", e);
                            showShortToast(R.string.action_failed);
                        }
                    }
                    break;
                case FLAG_ACTION_CODE_CHOOSE_IMAGE:
                    if (Utility.checkSdCard(getActivity())) {
                        mFutureIntent = ImageIntents.createPickImageIntent();
                        try {
                            startActivityForResult(mFutureIntent, REQUEST_CODE_CHOOSE_IMAGE);
                        } catch (Exception e) {
                            Logger.error(TAG, "chooseImage error", e);
                            showShortToast(R.string.action_failed);
                        }
                    }
                    break;
            }
        }
    }

}
