/*
 * Settings screen for the signed-in user: it shows the installed version name, the avatar, name
 * and mobile from the locally stored profile, and sound and vibration switches kept in per-user
 * preferences. Avatar changes run as a chain: the options sheet starts a capture or a pick,
 * onActivityResult sends the image to crop and then uploads the cropped file, and
 * onMessageReceived turns the upload reply into a profile update and finally shows the new avatar.
 * Name and mobile edits come back through activity results, and a mobile change then logs out.
 * Logout goes through a confirm dialog and a progress dialog, and repeated double taps on the
 * title export the database.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.PrefsUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserSettings;
import cn.soldalix.groups.logic.VersionUpdateManager;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.provider.model.UserProfile;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.UserBatchRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.ChangePwd;
import cn.soldalix.groups.ui.EditUserName;
import cn.soldalix.groups.ui.ModifyMobile;
import cn.soldalix.groups.ui.VersionUpdate;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.util.ConfirmDialog;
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

public final class SettingsFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, OptionsDialog.OnItemSelectedListener {

    /**
     * Built on the first avatar click and dropped in onDestroyView, so each new view builds its
     * own sheet.
     */
    private OptionsDialog avatarSheet;
    private ImageView avatarView;
    private TextView nameText;
    private TextView mobileText;
    private TextView versionText;
    /**
     * Intent last launched for pick, capture or crop; kept because FileUtils.getPathFromResult
     * needs it together with the returned data to find the image.
     */
    private Intent imageIntent;
    /**
     * Upload id of the new avatar; only the file-upload reply branch sets it, and the
     * profile-update reply branch reads it.
     */
    private String avatarUrl;
    /**
     * Created once by showLogoutConfirm and reused for later requests.
     */
    private ConfirmDialog confirmDialog;
    /**
     * Shown while logout runs; onDestroyView dismisses it if it is still showing.
     */
    private ProgressDialog progressDialog6;
    /**
     * Profile cached in onActivityCreated; it may be null, so every use checks it first.
     */
    private UserProfile userProfile;
    /**
     * Set by logout and never cleared in this class, so after the first call later logout requests
     * do nothing.
     */
    private boolean isLoading;
    /**
     * Package-private so TitleDoubleTapListener can count title double taps on it.
     */
    int doubleTapCount;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

	// Copies the main database to the app's own folder on external storage; toasts the result
	// unless silent.
	boolean exportDatabase(boolean silent) {
		boolean success;

		// Without external storage it returns false at once and shows no toast, even when not
		// silent.
		if(NetworkUtils.isExternalStorageAvailable()){
			success = false;
			try {
				File currentDBPath = getActivity().getDatabasePath("MainV2.db");
				// A missing database file is not an error: success stays false and, unless silent,
				// the failure toast shows.
				if(currentDBPath.exists()) {
					File backup = new File(getActivity().getExternalFilesDir(null), "tmp");
					// Makes sure the target folder exists before the copy.
					backup.getParentFile().mkdirs();
                    NetworkUtils.copyFile(currentDBPath, backup);
					success = true;
				}
				if(!silent) {
					showShortToast(success ? R.string.action_successful : R.string.action_failed);
				}
			} catch (Exception e) {
				Logger.error("SettingsFragment", "Get data failed", e);
				if(!silent) {
					showShortToast(R.string.action_failed);
				}
			}
			return success;
		}
		return false;
	}

	private synchronized  void showLogoutConfirm() {
        // Built once and reused; the OK button routes through LogoutConfirmListener back to
        // logout().
        if (confirmDialog == null) {
            confirmDialog = ViewUtil.newCustomDialog(getActivity());
            confirmDialog.setMessage(getString(R.string.settings_logout_confirm));
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.ok),
                    new LogoutConfirmListener(SettingsFragment.this));
        }
        confirmDialog.show();
    }

    final synchronized void logout() {
        // The guard together with synchronized keeps a second confirm, or a mobile change, from
        // starting a second logout and a second progress dialog.
        if (!isLoading) {
            isLoading = true;
            progressDialog6 = ViewUtil.createProgressDialog(getActivity());
            KeyboardUtils.hideKeyboard(progressDialog6);
            progressDialog6.setMessage(getString(R.string.please_wait));
            progressDialog6.show();

            // When Utility.logout reports done, LogoutExitListener finishes the host activity.
            Utility.logout(getActivity(), new LogoutExitListener(SettingsFragment.this));
        }
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public final void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        // Item codes come from the sheet built in onClick: code 1 picks an image and launches
        // request 1, and code 2 captures a photo and launches request 0.
        if (dialog == avatarSheet) {
            switch (item.getCode()) {
                case 1:
                    // Does nothing further when the SD card check fails.
                    if (!Utility.checkSdCard(getActivity())) {
                        return;
                    }
                    imageIntent = ImageIntents.createPickImageIntent();
                    // Launch failures, such as no app handling the intent, are logged and shown as
                    // a failure toast.
                    try {
                        startActivityForResult(imageIntent, 1);
                    } catch (Exception e) {
                        Logger.error("SettingsFragment",
                                "chooseImage error", e);
                        showShortToast(R.string.action_failed);
                    }
                    break;
                case 2:
                    if (!Utility.checkSdCard(getActivity())) {
                        return;
                    }
                    // The capture output goes to the path of ImageIntents.getCaptureFile().
                    imageIntent = ImageIntents.createCaptureIntent(ImageIntents.getCaptureFile().getPath());
                    try {
                        startActivityForResult(imageIntent, 0);
                    } catch (Exception e) {
                        Logger.error("SettingsFragment",
                                "captureImage error", e);
                        showShortToast(R.string.action_failed);
                    }
                    break;
            }
        }
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Replies can arrive after the fragment is detached; stopping here keeps getActivity()
        // from being null below.
        if (!isAdded()) return;

        switch (response.getHeader().getType()) {
            // File-upload reply: code 1 with a non-blank file id means the image was stored. The
            // id becomes avatarUrl, and a one-user batch update with status "1" plus a matching
            // ContactInfo are submitted through UserManager with this fragment as callback.
            case 768: {
                FileResponse fResp = (FileResponse) response.getData();
                if (fResp != null && fResp.getCode() == 1) {
                    FileResponse.FileInfo fileInfo = fResp.getFile();
                    if (fileInfo != null && !StringUtils.isBlank(fileInfo.getId())) {
                        avatarUrl = fileInfo.getId();
                        UserBatchRequest up = new UserBatchRequest();
                        List<UserBatchRequest.UserInfo2> users = new ArrayList<UserBatchRequest.UserInfo2>();
                        UserBatchRequest.UserInfo2 userInfo2 = new UserBatchRequest.UserInfo2();
                        // Long.parseLong throws if the stored user id is not numeric.
                        userInfo2.setId(Long.parseLong(UserInfo.getInstance().getUserId()));
                        userInfo2.setAvatar(avatarUrl);
                        userInfo2.setStatus("1");
                        // The upload progress dialog closes here, before the profile update is
                        // submitted.
                        dismissProgressDialog();
                        users.add(userInfo2);
                        up.setUsers(users);
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.setUserId(UserInfo.getInstance().getUserId());
                        contactInfo.setAvatar(avatarUrl);
                        cn.soldalix.groups.logic.UserManager em = new cn.soldalix.groups.logic.UserManager(getActivity());
                        em.submitUserProfile(up, contactInfo, new ResponseCallback(this));
                        return;
                    }
                }
                // A reply without code 1, or without a file id, falls through to the generic error
                // message.
                dismissProgressDialog();
                ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                break;
            }
            // Profile-update reply: on code 1 the avatar view loads the avatarUrl stored by the
            // upload branch; otherwise an error message shows.
            case 6: {
                dismissProgressDialog();
                BaseResponse bResp = (BaseResponse) response.getData();
                if (bResp != null && bResp.getCode() == 1) {
                    ImageDisplay.showAvatar(avatarView, avatarUrl);
                    showShortToast(R.string.action_successful);
                    return;
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }

                break;
            }
            // Version-check reply: result code 1 opens the update screen for the first listed
            // version. Otherwise a data code of 1 means there is no newer version, and anything
            // else is shown as an error.
            case 512: {
                dismissProgressDialog();
                if (response.getResultCode() == 1) {
                    CheckVersionUpdateResp newVersion = (CheckVersionUpdateResp) response.getData();
                    // Needs the version list to hold at least one entry, since get(0) throws on an
                    // empty list.
                    startActivity(VersionUpdate.createIntent(getActivity(), newVersion.getVersions().get(0)));
                } else {
                    CheckVersionUpdateResp resp = (CheckVersionUpdateResp) response.getData();
                    if (resp != null && resp.getCode() == 1) {
                        showLongToast(R.string.settings_no_version_update);
                        return;
                    }
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The version label shows the installed versionName; if the package lookup fails the label
        // keeps its layout text.
        android.content.pm.PackageManager pm = getActivity().getPackageManager();
        try {
            android.content.pm.PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(),
                    0);
            versionText.setText(getString(R.string.settings_version_title_format, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
                Logger.error("SettingsFragment", "getPackageInfo error.", e);
        }
        // The profile comes from local storage for the current user id; when none is found the
        // avatar, name and mobile views stay as inflated.
        userProfile = UserProfile.queryProfile(getActivity(), UserInfo.getInstance().getUserId());
        if (userProfile != null) {
            ImageDisplay.showAvatar(avatarView, userProfile.getAvatar());
            nameText.setText(StringUtils.nullToEmpty(userProfile.getName()));
            mobileText.setText(StringUtils.nullToEmpty(userProfile.getMobile()));
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results go to the base class and end the avatar chain without a
        // toast.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Capture (0) and pick (1) both continue to crop as request 2. A captured photo is
            // cropped onto its own file, while a picked image is cropped into the capture file, so
            // the picked file is not overwritten.
            case 0:
            case 1:
                String path = FileUtils.getPathFromResult(getActivity(), imageIntent, data);
                // A blank path, or a file that no longer exists, ends the chain with a failure
                // toast.
                if (StringUtils.isBlank(path) || !new File(path).exists()) {
                    showShortToast(R.string.action_failed);
                    return;
                } else {
                    File file = new File(path);
                    imageIntent = ImageIntents
                            .createCropIntent(getActivity(),
                                    Uri.fromFile(file), 1, 1, 640, 640,
                                    requestCode == 0 ? file
                                            : ImageIntents.getCaptureFile());
                    try {
                        startActivityForResult(imageIntent, 2);
                    } catch (ActivityNotFoundException e) {
                        Logger.error("SettingsFragment",
                                "onActivityResult error", e);
                        showShortToast(R.string.action_failed);
                    }
                    return;
                }
            // Crop result; the path variable declared in the case above is reused, since switch
            // cases share one scope.
            case 2:

                path = FileUtils.getPathFromResult(getActivity(), imageIntent, data);
                if (StringUtils.isBlank(path) || !new File(path).exists()) {
                    showShortToast(R.string.action_failed);
                    return;
                } else {
                    // The cropped file is uploaded with a ResponseCallback bound to this fragment,
                    // and a progress dialog shows while the upload runs.
                    initHandler();
                    TransferManager.getInstance(getActivity());
                    TransferManager.upload(path, null, null, null,
                            new ResponseCallback(this));
                    showProgressDialog(getString(R.string.uploading_avatar), false);
                    return;
                }
            // Name editor result: a non-blank "text" extra updates the cached profile and the
            // label, and blank or missing data changes nothing.
            case 8192:
                if (data != null) {
                    String name = data.getStringExtra("text");
                    if (!StringUtils.isBlank(name)) {
                        if (userProfile != null) {
                            userProfile.setName(name);
                        }
                        nameText.setText(name);
                    }
                }
                break;
            // Mobile editor result: the same update as for the name, after which logout starts and
            // ends with the activity finishing.
            case 8193:
                if (data != null) {
                    String mobile = data.getStringExtra("text");
                    if (!StringUtils.isBlank(mobile)) {
                        if (userProfile != null) {
                            userProfile.setMobile(mobile);
                        }
                        mobileText.setText(mobile);
                        logout();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch stores "1" or "0" under its own key in the current user's preferences.
        switch (buttonView.getId()) {
            case R.id.chk_is_sound_on:
                android.content.SharedPreferences.Editor editor = UserSettings.getUserPrefs(getActivity(), UserInfo.getInstance().getUserId()).edit();
                editor.putString("is_sound_on", isChecked?"1":"0");
                PrefsUtils.commit(editor);
                break;
            case R.id.chk_is_vibrate_on:
                // Turning vibration on plays a sample: no delay, 150 ms on, 350 ms off, 150 ms on;
                // repeat index -1 plays it only once.
                if (isChecked ) {
                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(new long[]{0, 150, 350, 150}, -1);
                }
                editor = UserSettings.getUserPrefs(getActivity(), UserInfo.getInstance().getUserId()).edit();
                editor.putString("is_vibrate_on", isChecked?"1":"0");
                PrefsUtils.commit(editor);
                break;
        }

    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        // Checks each clickable id in turn, and an id that matches none of them does nothing.
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
            return;
        }
        if (id == R.id.reset_password_layout) {
            startActivity(ChangePwd.newIntent(getActivity()));
            return;
        }
        if (id == R.id.check_update_layout) {
            // Cancels notification 4098 first, then requests a version check with this fragment
            // bound as callback and shows a progress dialog.
            NotificationManagerCompat.from(getActivity()).cancel(4098);
            initHandler();
            VersionUpdateManager v2 = new VersionUpdateManager(getActivity().getApplicationContext());
            v2.requestVersionUpdate(new ResponseCallback(this));
            showProgressDialog(getString(R.string.settings_checking_version_update), true);
            return;
        }
        if (id == R.id.get_data) {
            // The export here is not silent, so its result is shown as a toast.
            exportDatabase(false);
            return;
        }
        if (id == R.id.logout) {
            showLogoutConfirm();
            return;
        }
        if (id == R.id.user_avatar) {
            // The sheet opens only when the SD card check passes, and it is not shown again if it
            // is already visible.
            if (Utility.checkSdCard(getActivity())) {
                if (avatarSheet == null) {
                    avatarSheet = new OptionsDialog(getActivity());
                    avatarSheet.setListener(this);
                    avatarSheet.setTitle(getString(R.string.settings_change_avatar));
                    avatarSheet.addItem(2, getString(R.string.capture_image));
                    avatarSheet.addItem(1, getString(R.string.choose_image));
                }
                if(!avatarSheet.isShowing()) {
                    avatarSheet.show();
                }
            }
            return;
        }
        if (id == R.id.user_name) {
            // Opens the name editor with the current name, or empty text when there is no profile;
            // the result comes back as request 8192.
            Intent intent = EditUserName.createIntent(getActivity(), UserInfo.getInstance().getUserId());
            EditUserName.putTextExtras(intent,
                    getString(R.string.user_info_modify_name_title),
                    userProfile == null ? "" : StringUtils.nullToEmpty(userProfile.getName()),
                    getString(R.string.user_info_modify_name_hint),
                    R.string.user_info_modify_empty_toast,
                    getString(R.string.user_info_modify_name_hint),
                    1,
                    true,
                    EditGroupTextFragment.MAX_LENGTH);
            startActivityForResult(intent, 8192);
            return;
        }
        if (id == R.id.user_mobile) {
            // The result comes back as request 8193 and, when the new mobile is non-blank, leads
            // to logout.
            startActivityForResult(ModifyMobile.createIntent(getActivity(), getString(R.string.user_info_modify_mobile_title), UserInfo.getInstance().getUserId()), 8193);
            return;
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Dialogs still showing are dismissed so none stays attached to the window after the view
        // is gone.
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
        }
        if (progressDialog6 != null) {
            if (progressDialog6.isShowing()) {
                progressDialog6.dismiss();
            }
        }
        // Clearing and nulling the sheet makes the next avatar click build a fresh one.
        if (avatarSheet != null) {
            avatarSheet.clear();
            avatarSheet = null;
        }
    }


    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, R.string.settings_title);
        view.findViewById(R.id.reset_password_layout).setOnClickListener(this);
        view.findViewById(R.id.check_update_layout).setOnClickListener(this);
        view.findViewById(R.id.user_avatar).setOnClickListener(this);
        view.findViewById(R.id.user_mobile).setOnClickListener(this);
        view.findViewById(R.id.user_name).setOnClickListener(this);
        view.findViewById(R.id.logout).setOnClickListener(this);
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        nameText = (TextView) view.findViewById(R.id.name);
        mobileText = (TextView) view.findViewById(R.id.mobile);
        versionText = (TextView) view.findViewById(R.id.version);

        FragmentActivity activity = getActivity();

        // Each check box gets its saved state before its listener is set, so restoring it neither
        // writes preferences nor vibrates.
        CheckBox soundCheckBox = (CheckBox) view.findViewById(R.id.chk_is_sound_on);
        soundCheckBox.setChecked(UserSettings.isSoundOn(activity, UserInfo.getInstance().getUserId()));
        soundCheckBox.setOnCheckedChangeListener(this);
        CheckBox vibrateCheckBox = (CheckBox) view.findViewById(R.id.chk_is_vibrate_on);
        vibrateCheckBox.setChecked(UserSettings.isVibrateOn(activity, UserInfo.getInstance().getUserId()));
        vibrateCheckBox.setOnCheckedChangeListener(this);

        // Repeated double taps on the title silently export the database.
        GestureDetectorCompat titleDoubleTapDetector = new GestureDetectorCompat(getActivity(),
                new TitleDoubleTapListener(SettingsFragment.this));
        // Touches on the title go to the gesture detector, which reports double taps to
        // TitleDoubleTapListener.
        view.findViewById(R.id.title_text).setOnTouchListener(new TitleTouchListener(SettingsFragment.this, titleDoubleTapDetector));

    }

}
