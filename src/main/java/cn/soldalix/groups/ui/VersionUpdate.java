/*
 * Shows the app-update dialog and runs the APK download in one of two modes, chosen by the
 * action_type extra. Mode 0 shows a version's details with download or install buttons, and mode 1
 * asks the user to confirm cancelling a running download. In mode 0 the version info comes from
 * the intent's JSON or, failing that, from AppPreferences, and onCreate checks whether a complete
 * APK is already on disk. Downloads go through the shared ApkDownloadManager with this activity as
 * listener, and its callbacks are posted to a Handler so handleMessage updates the views.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.rallatra.base.Payload;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.logic.VersionUpdateManager;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.jalrovo.gz.yuyan.R;
import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.rallatra.android.framework.util.SystemIntents;

import java.io.File;

/**
 * 版本更新
 *
 */
public class VersionUpdate extends MGBaseFragmentActivity implements Handler.Callback, View.OnClickListener, TransferManager.ProgressCallback, TransportResponse.ResponseListener {

    private TextView titleView;

    private View titleDivider;

    private TextView contentView;

    private Button negativeButton;

    private Button positiveButton;

    private ViewStub progressLayoutStub;

    private ProgressBar progressBar;

    private TextView progressText;

    private ImageView buttonDivider;

    private TextView errorText;

    /**
     * Created in onCreate only in mode 0, after version info was found; it carries the progress
     * and finish messages posted by onProgress and onResponse.
     */
    private Handler handler;

    /**
     * 0 for the update dialog, 1 for the cancel-confirmation dialog; read once in onCreate and
     * used by onClick to decide what each button does.
     */
    private int actionType;

    /**
     * Path of a fully downloaded APK, set only by the check at the end of onCreate; when non-null
     * the positive button installs instead of downloading.
     */
    private String apkPath;

    /**
     * The version being offered, taken from the intent JSON first and otherwise from
     * AppPreferences; its build count, file size, status and download URI drive the rest of the
     * screen.
     */
    private CheckVersionUpdateResp.VersionInfo versionInfo;

    /**
     * Intent for the cancel-confirmation mode (action_type 1); it carries no version info because
     * that mode never reads it.
     */
    public static Intent createCancelIntent(Context context) {
        return new Intent(context, VersionUpdate.class)
                .putExtra("action_type", 1)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Intent for the update mode (action_type 0); the version info travels as a Gson JSON string
     * and is left out when null, in which case onCreate falls back to AppPreferences.
     */
    public static Intent createIntent(Context context,
                                      CheckVersionUpdateResp.VersionInfo versionInfo) {
        Intent intent = new Intent(context, VersionUpdate.class);
        if (versionInfo != null) {
            intent.putExtra("version_info", GsonProvider.getGson().toJson(versionInfo));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("action_type", 0);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated with saved state, the dialog closes instead of being
        // rebuilt, so no download state is restored from a bundle.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.mg_alert_dialog);
        progressLayoutStub = (ViewStub) findViewById(R.id.progress_layout_stub);
        // After inflate, visibility calls on the ViewStub are forwarded to the inflated progress
        // layout, so the layout can be hidden now and shown later through progressLayoutStub.
        progressLayoutStub.inflate();
        progressLayoutStub.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.title);
        titleDivider = findViewById(R.id.title_divider);

        contentView = (TextView) findViewById(R.id.content);
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());

        negativeButton = (Button) findViewById(R.id.negative);
        negativeButton.setTextColor(getResources().getColorStateList(R.color.mg_alert_dialog_normal_btn_text));
        negativeButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_left);
        negativeButton.setOnClickListener(this);

        positiveButton = (Button) findViewById(R.id.positive);
        positiveButton.setTextColor(getResources().getColorStateList(R.color.mg_alert_dialog_recommend_btn_text));
        positiveButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // A max of 100 makes the bar a percentage, matching the values computed in onProgress.
        progressBar.setMax(100);
        progressText = (TextView) findViewById(R.id.progress_text);
        errorText = (TextView) findViewById(R.id.err_text);
        errorText.setText(R.string.version_update_download_failed);
        buttonDivider = (ImageView) findViewById(R.id.btn_divider);

        Intent intent = getIntent();
        actionType = intent.getIntExtra("action_type", 0);
        // Cancel-confirmation mode shows a fixed message with Cancel and OK buttons; what each
        // button does is decided in onClick.
        if (actionType == 1) {
            titleView.setVisibility(View.GONE);
            titleDivider.setVisibility(View.GONE);
            contentView.setText(R.string.version_update_cancel_alert_content);
            negativeButton.setText(R.string.cancel);
            negativeButton.setVisibility(View.VISIBLE);
            positiveButton.setText(R.string.ok);
            positiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_right);
            positiveButton.setVisibility(View.VISIBLE);
            buttonDivider.setVisibility(View.VISIBLE);

        } else {
            if (intent.hasExtra("version_info")) {
                String json = intent.getStringExtra("version_info");
                try {
                    // A malformed JSON string is swallowed here, which leaves versionInfo null so
                    // that the stored copy is tried next.
                    versionInfo = GsonProvider.getGson().fromJson(json,
                            CheckVersionUpdateResp.VersionInfo.class);
                } catch (Exception ignored) {
                }
            }

            if (versionInfo == null) {
                versionInfo = AppPreferences.getVersionInfo(this);
            }
            // Without a positive build count there is nothing to offer, so the screen closes
            // before the handler is created.
            if (versionInfo == null || versionInfo.getBuildCount() <= 0) {
                finish();
                return;
            }

            handler = new Handler(this);

            CheckVersionUpdateResp.VersionInfo v = versionInfo;
            String currentVersion = v.getCurrentVersion();
            if (!StringUtils.isBlank(currentVersion)) {
                titleView.setText(getString(R.string.version_update_title_fmt, currentVersion));
            } else {
                titleView.setText(R.string.version_update_title);
            }
            titleView.setVisibility(View.VISIBLE);
            titleDivider.setVisibility(View.VISIBLE);

            String desc = v.getVersionDesc();
            if (StringUtils.isBlank(desc)) {
                desc = getString(R.string.version_update_desc_default);
            }
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(desc);

            // Status 5 hides the negative button; with the back key ignored, the user can only
            // download or install from this dialog.
            if (v.getStatus() == 5) {
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(R.string.version_update_download);
                positiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_single);
                positiveButton.setVisibility(View.VISIBLE);
                buttonDivider.setVisibility(View.GONE);


            } else {
                negativeButton.setText(R.string.version_update_cancel);
                negativeButton.setVisibility(View.VISIBLE);
                positiveButton.setText(R.string.version_update_download);
                positiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_right);
                positiveButton.setVisibility(View.VISIBLE);
                buttonDivider.setVisibility(View.VISIBLE);
            }

            /* 是否已经下载 */
            versionInfo.getCurrentVersion();
            versionInfo.getBuildCount();
            File dlFile = VersionUpdateManager.getVersionApkFile();
            // This local versionInfo is the copy stored in AppPreferences and shadows the field;
            // this.versionInfo is the version being offered.
            CheckVersionUpdateResp.VersionInfo versionInfo = AppPreferences.getVersionInfo(this);
            // An earlier download is reused only when the build counts match, the file is valid
            // and its length equals the expected size exactly; for example, a 5,000,000-byte file
            // against an expected 5,000,001 is downloaded again.
            if ((this.versionInfo.getBuildCount() == versionInfo.getBuildCount())
                    && NetworkUtils.isValidFile(dlFile.getPath())
                    && (dlFile.length() == this.versionInfo.getFileSize())) {
                apkPath = dlFile.getPath();
                progressLayoutStub.setVisibility(View.VISIBLE);
                progressBar.setProgress(100);
                progressText.setText(R.string.version_update_download_done);
                positiveButton.setText(R.string.version_update_install);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the listeners set in startDownload so the application-wide manager stops calling
        // back into this destroyed activity; this method does not call cancelDownload.
        VersionUpdateManager.ApkDownloadManager.getInstance(getApplicationContext()).clearListeners();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored, so the dialog can be left only through its buttons.
        return;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.negative) {
            // In mode 0 the negative button cancels any running download before closing; in mode 1
            // it only closes and leaves the download running.
            if (actionType == 0) {
                VersionUpdateManager.ApkDownloadManager.getInstance(getApplicationContext()).cancelDownload();
            }
            finish();

        } else if (id == R.id.positive) {
            // Confirming in mode 1 cancels the shared download and then closes.
            if (actionType == 1) {
                VersionUpdateManager.ApkDownloadManager.getInstance(getApplicationContext()).cancelDownload();
                finish();

            } else {
                // Stops here if Utility.checkSdCard reports false, before any install or download.
                if (!Utility.checkSdCard(this)) {
                    return;
                }

                // A complete APK found in onCreate is handed to the system installer and the
                // dialog closes; otherwise the version's download URI goes to startDownload.
                if (apkPath != null) {
                    File file = new File(apkPath);
                    Intent intent = SystemIntents.createInstallIntent(file);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();

                } else {
                    startDownload(versionInfo.getDownloadUri());
                }
            }
        }
    }

    /**
     * Synchronized and guarded by isDownloading, so a tap while the manager is downloading changes
     * neither the UI nor the listeners. Otherwise it resets the progress UI to 0%, registers this
     * activity for progress and response callbacks, then starts the manager with the given URI and
     * the expected file size.
     */
    private synchronized void startDownload(String destPath) {
        VersionUpdateManager.ApkDownloadManager manager = VersionUpdateManager.ApkDownloadManager.getInstance(getApplicationContext());
        if (!manager.isDownloading()) {
            progressLayoutStub.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            positiveButton.setText(R.string.version_update_downloading);
            progressText.setVisibility(View.VISIBLE);
            // Hides any error text left by a previous failed attempt.
            errorText.setVisibility(View.GONE);
            progressText.setText(getString(R.string.version_update_progress_text, 0));

            manager.setProgressListener(this);
            manager.setResponseListener(this);
            long fileSize = versionInfo.getFileSize();
            versionInfo.getCurrentVersion();
            versionInfo.getBuildCount();
            manager.startDownload(destPath, fileSize);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages that arrive after finish() are dropped and reported as unhandled.
        if (isFinishing()) {
            return false;
        }

        final int what = msg.what;
        boolean result = false;
        final Object obj = msg.obj;
        switch (what) {
            // download progress
            case 0: {
                progressBar.setProgress(msg.arg1);
                progressText.setText(getString(R.string.version_update_progress_text, msg.arg1));
                result = true;
                break;
            }
            // download finished
            case 2: {
                // The finish callback's object is cast to TransferManager.TransferResponse, so
                // onResponse must receive that type.
                TransferManager.TransferResponse r = (TransferManager.TransferResponse) obj;
                Payload response = r.getResponse();

                // A null payload counts as code 0, which is a failure.
                int code = response != null ? response.getCode() : 0;
                // 2 means the download succeeded
                if (code != 2) {
                    // On failure the percentage text is replaced by the error text; because
                    // apkPath is still null, the positive button starts the download again.
                    progressText.setVisibility(View.GONE);
                    errorText.setVisibility(View.VISIBLE);
                    showLongToast(R.string.version_update_download_failed);
                    positiveButton.setText(R.string.version_update_download);
                } else {
                    // On success the dialog shows 100% and closes at once; apkPath is not set
                    // here.
                    progressBar.setProgress(100);
                    progressText.setText(R.string.version_update_download_done);
                    positiveButton.setText(R.string.version_update_install);
                    finish();
                }
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public final void onResponse(TransportResponse r) {
        // Posting to the handler makes the view updates run on the thread that created it in
        // onCreate, whichever thread the manager calls from.
        handler.obtainMessage(2, r).sendToTarget();
    }

    @Override
    public final void onProgress(Object obj, long bytesRead, int transportMessageId, long totalBytes) {
        // Float division keeps small fractions from truncating to 0. For example, 1,500 of 4,000
        // bytes gives 0.375 × 100 = 37.5, which is cast down to 37 and sent in arg1.
        int progress = (int) (((float) bytesRead / totalBytes) * 100);
        handler.obtainMessage(0, progress, 0).sendToTarget();
    }
}
