/*
 * Opens one file, either an attachment tracked by a provider record or a plain download URL, and
 * downloads it first when the local copy is missing or incomplete. onCreate reads the arguments
 * and onViewCreated binds the views. onActivityCreated then chooses between opening an existing
 * local file, starting or resuming a transfer, or finishing when there is nothing to fetch.
 * Transfers run through TransferManager under a key: the attachment id for records, the download
 * URL otherwise. Progress callbacks are throttled and posted to a Handler. A type-769 completion
 * response sets the activity result and opens the file, and a back press cancels the transfer
 * under the same key.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.os.AsyncTaskCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.view.CircleProgressBar;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGRelativeLayout;
import cn.soldalix.groups.util.BackHandleFragment;
import cn.soldalix.groups.util.ConfirmDialog;
import cn.soldalix.groups.util.FileOpener;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.util.UUID;

/**
 * 文件打开
 */
@SuppressWarnings({"deprecation", "restriction"})
public final class FileViewFragment extends BaseFragment implements Handler.Callback,
        View.OnClickListener, BackHandleFragment, TransferManager.ProgressCallback {

    private static final int MSG_PROGRESS = 0x1;

    // Uptime of the last posted progress message; the next one is posted only after more than 50
    // ms.
    private long lastProgressTime;
    private Handler handler;
    private CircleProgressBar progressBar;
    private TextView progressText;
    private TextView statusView;

    private ConfirmDialog dialog;
    private TextView nameView;
    private Button actionButton;
    private TextView tipView;
    private String fileName;
    private long fileLength;
    private String localPath;
    private String downloadUri;
    private DataHelper.Attachment attachmentRecord;
    // Passed to TransferManager as the resume flag and computed in onActivityCreated from the
    // partial file's size.
    private boolean resumeDownload;
    // Set once a transfer starts; it guards startDownload and decides whether a back press marks
    // the record failed.
    private boolean downloadStarted;
    // True when the last open failed for a type that needs WPS; it switches the action button
    // between installing WPS and opening with other apps.
    private boolean wpsMissing;
    private String appType = "";
    private boolean syncPlayTime;
    // Package-visible so AttachmentSaveTask can read the uri and id from its background thread.
    Uri attachmentUri;
    String attachmentId;

    public static FileViewFragment newInstance(Bundle args) {
        FileViewFragment fragment = new FileViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setProgress(int progress) {
        // Progress can arrive after the fragment is detached, and the views are then left alone.
        if (!isAdded()) {
            return;
        }

        progressBar.setProgress(progress);
        progressText.setText(String.format("%d%%", progress));
    }

    // Synchronized and guarded by downloadStarted, so the dialog button and the direct call cannot
    // start two transfers.
    final synchronized void startDownload() {
        if (downloadStarted) {
            return;
        }
        if (!downloadUri.startsWith("http")) {
            if (!downloadUri.contains("/")) {
                downloadUri = ServerUrls.getFullUrl(downloadUri);
            } else {
                downloadUri = String.format("http://%s", downloadUri);
            }
        }
        // Created on the calling thread's looper before the transfer can report progress, so
        // onProgress always finds a handler.
        if (handler == null) {
            handler = new Handler(this);
        }
        TransferManager.TransferRequest request = new TransferManager.TransferRequest();
        request.setUrl(downloadUri);
        request.setLocalPath(localPath);
        // The expected file length, taken from the arguments or the record, is sent as the offset
        // value.
        request.setOffset(fileLength);
        request.setUri(attachmentUri);
        request.setFileName(attachmentId);
        UserInfo sp = UserInfo.getInstance();
        request.setUserId(sp.getUserId());
        initHandler();
        // Type 769 is the header type matched in onMessageReceived. The task key chosen here must
        // equal the one handleBackPressed cancels.
        TransferManager.getInstance(getActivity()).startDownload(request,
                769, this, null, resumeDownload, attachmentRecord != null
                        ? attachmentId : downloadUri, new ResponseCallback(this));
        downloadStarted = true;
        // Storing the local path in the record lets a later visit find a file whose name was
        // generated at random.
        if (attachmentRecord != null) {
            DataHelper.Attachment.markSyncedByLocalUri(getActivity(), attachmentUri,
                    attachmentId, UserInfo.getInstance().getUserId(), localPath);
        }
        updateStatus(1);
    }

    private void updateStatus(int status) {
        switch (status) {
            case 1:
                statusView.setText(R.string.view_file_loading);
                break;
            case 2:
                statusView.setText(R.string.view_file_load_done);
                break;
            default:
                statusView.setText(R.string.view_file_load_failed);
                break;
        }
    }

    // Non-video files go to an external viewer by MIME type. On success the fragment leaves; on
    // failure it stays and shows a tip and an action button. Videos always go to VideoPlayer, and
    // the fragment then leaves.
    private void openFile() {
        File file = new File(localPath);
        if (!Utility.isVideoFile(fileName)) {
            if (!FileOpener.openFile(getActivity(), file, FileOpener.getMimeType(fileName))) {
                getActivity();
                wpsMissing = FileOpener.needsWps(fileName);
                if (wpsMissing) {
                    tipView.setText(R.string.view_file_wps_not_installed);
                    tipView.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.view_file_action_download_wps);
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    tipView.setText(R.string.view_file_cant_open);
                    tipView.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.view_file_action_open_by_other_apps);
                    actionButton.setVisibility(View.VISIBLE);
                }
            } else {
                popOrFinish();
            }
        } else {
            // Without an attachment id only the path and name are passed; with one the player also
            // gets the record uri, the app type and the sync flag.
            if (StringUtils.isBlank(attachmentId)) {
                Intent intent = VideoPlayer.createPathIntent(getActivity(), localPath, fileName);
                startActivity(intent);
            } else {
                Intent intent = VideoPlayer.createIntent(getActivity(), attachmentUri, appType, localPath, fileName, attachmentId, syncPlayTime);
                startActivity(intent);
            }
            popOrFinish();
        }
    }

    private void onDownloadFinished() {
        // Pending progress messages are removed first so a late one cannot overwrite the 100% set
        // next.
        if (handler != null) {
            handler.removeMessages(MSG_PROGRESS);
        }
        setProgress(100);
        updateStatus(2);
        openFile();
    }

    @Override
    public boolean handleBackPressed() {
        // Cancels under the same key startDownload used, and marks a record failed only if its
        // transfer had started. The method always returns false.
        if (!StringUtils.isBlank(downloadUri)) {
            TransferManager.getInstance(getActivity()).cancelTask(attachmentRecord != null ? attachmentId : downloadUri);
            if (attachmentRecord != null && downloadStarted) {
                DataHelper.Attachment.markFailedByAid(getActivity(), attachmentUri, attachmentId, UserInfo.getInstance().getUserId());
            }
        }
        return false;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.view_file, container, false);
    }

    @Override
    public void onProgress(Object key, long func, int scale, long total) {
        if (!isAdded()) {
            return;
        }
        // Updates with an unknown total are dropped. Otherwise at most one message goes out per 50
        // ms, e.g. 300 of 1200 bytes posts 25.
        if (total > 0) {
            final long uptime = SystemClock.uptimeMillis();
            if ((uptime - lastProgressTime) > 50) {
                int progress = (int) (func * 100 / total);
                handler.obtainMessage(MSG_PROGRESS, progress, 0).sendToTarget();
                lastProgressTime = SystemClock.uptimeMillis();
            }
        }
    }

    @Override
    protected boolean applyTopPadding(View view, int statusBarHeight) {
        View titleBarView = view.findViewById(R.id.title_bar);
        if (titleBarView == null) {
            return false;
        }

        // A spacer of status bar height becomes the first child of the root, which must be a
        // RelativeLayout, and the title bar is laid out below it. Without a title bar nothing
        // changes and false is returned.
        View statusView = new View(view.getContext());
        statusView.setId(R.id.status_view);
        RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
        ((RelativeLayout) view).addView(statusView, 0, statusParams);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleBarView.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.status_view);

        if (view instanceof MGRelativeLayout) {
            ((MGRelativeLayout) view).setStatusBarHeight(statusBarHeight);
        }
        return true;
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        ResponseHeader header = response.getHeader();
        int code = header.getType();
        switch (code) {
            case 769:
                TransferManager.TransferResponse transferResponse = (TransferManager.TransferResponse) response;
                int status = transferResponse.getResponse().getCode();
                // Code 2 means completion. The result intent carries the local path from the
                // request, the download URL and, when present, the attachment id; any other code
                // shows the failed status.
                if (2 == status) {
                    TransferManager.TransferRequest req = (TransferManager.TransferRequest) header.getExtra();
                    Intent intent = new Intent();
                    intent.putExtra("local_uri", req.getLocalPath());
                    intent.putExtra("download_uri", downloadUri);
                    if (attachmentId != null) {
                        intent.putExtra("attachment_id", attachmentId);
                    }
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    onDownloadFinished();
                } else {
                    updateStatus(0);
                }
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PROGRESS:
                setProgress(msg.arg1);
                return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A known local file is opened directly when its size matches the expected length, or when
        // there is neither an attachment id nor a download URL to fetch from.
        if (!StringUtils.isBlank(localPath)) {
            File localFile = new File(localPath);
            if (localFile.exists() && !localFile.isDirectory()) {
                if (StringUtils.isBlank(fileName)) {
                    fileName = localFile.getName();
                }
                if ((fileLength > 0 && localFile.length() == fileLength) ||
                        (attachmentId == null && StringUtils.isBlank(downloadUri))) {
                    nameView.setText(StringUtils.nullToEmpty(fileName));
                    setProgress(100);
                    updateStatus(2);
                    openFile();
                    return;
                }
            }
        }
        // For a record, the name, size and local and remote paths come from the provider; a
        // missing record ends the activity.
        if (attachmentUri != null && attachmentId != null) {
            DataHelper.Attachment record = DataHelper.Attachment.queryByAid(getActivity(),
                    attachmentUri, attachmentId, UserInfo.getInstance().getUserId());
            if (record == null) {
                getActivity().finish();
                return;
            }
            fileName = record.getName();
            String size = record.getSize();
            if (!StringUtils.isBlank(size)) {
                // An unparsable size is ignored, keeping the length from the arguments.
                try {
                    fileLength = Long.parseLong(size);
                } catch (NumberFormatException ignored) {

                }
            }
            localPath = record.getLUri();
            downloadUri = record.getRUri();
            attachmentRecord = record;
            boolean done = false;
            if (!StringUtils.isBlank(localPath)) {
                File localFile = new File(localPath);
                // The local copy counts as complete when its size equals a known length, or, when
                // no length is known, when the record's status is 100.
                if (localFile.exists() && !localFile.isDirectory() && (fileLength > 0 ? (localFile.length() == fileLength) : (record.getLs() == 100))) {
                    // A complete file whose record still lacks status 100 gets the record fixed in
                    // the background and an OK result. This is skipped only when the
                    // "fix_local_status" argument is false; it defaults to true.
                    if (record.getLs() != 100) {
                        Bundle args = getArguments();
                        boolean fixLocalStatus = args != null ? args.getBoolean("fix_local_status", true) : true;
                        if (fixLocalStatus) {
                            AsyncTaskCompat.executeParallel(new AttachmentSaveTask(this));
                            Intent intent = new Intent();
                            intent.putExtra("local_uri", localPath);
                            intent.putExtra("download_uri", downloadUri);
                            if (attachmentId != null) {
                                intent.putExtra("attachment_id", attachmentId);
                            }
                            getActivity().setResult(Activity.RESULT_OK, intent);
                        }
                    }
                    nameView.setText(StringUtils.nullToEmpty(fileName));
                    setProgress(100);
                    updateStatus(2);
                    openFile();
                    done = true;
                }
            }
            if (done) {
                return;
            }
        }

        // With nothing local to open and no URL to fetch, the screen closes.
        if (StringUtils.isBlank(downloadUri)) {
            getActivity().finish();
            return;
        }

        if (StringUtils.isBlank(localPath)) {
            // Attachments get a random UUID name without dashes, which startDownload later
            // records. Plain URLs get the MD5 of the URL, so the same URL maps to the same file
            // across visits. The extension of fileName is appended when there is one.
            String extension = Utility.getFileExtension(fileName);
            if (attachmentRecord != null) {
                localPath = new File(MGApp.getFileDir(), UUID.randomUUID().toString().replaceAll("\\-", "")).getPath();
            } else {
                localPath = new File(MGApp.getFileDir(), new Md5FileNameGenerator().generate(downloadUri)).getPath();
            }
            if (!StringUtils.isBlank(extension)) {
                localPath = String.format("%s.%s", localPath, extension);
            }
        }

        File file = new File(localPath);

        // A missing file has length 0. With fileLength 2048 and a 2048-byte file no download is
        // needed; a fileLength of 0 always downloads.
        boolean download = (fileLength == 0 || fileLength != file.length());
        // Resume is kept when the length is unknown or the partial file is no larger than
        // expected. An oversized file is deleted, and the flag takes the result of delete.
        resumeDownload = fileLength <= 0 || file.length() <= fileLength || file.delete();
        nameView.setText(StringUtils.nullToEmpty(fileName));
        if (!download) {
            onDownloadFinished();
        } else {
            // Off Wi-Fi, files of 102400 bytes or more need confirmation. OK starts the download;
            // Cancel cancels the dialog, which runs CancelBackListener and backs out.
            if (!Utility.isWifiConnected(getActivity()) && fileLength >= (100 * 1024L)) {
                dialog = ViewUtil.newCustomDialog(getActivity());
                String message = getString(R.string.view_file_download_runoff_alert, Utility.formatFileSize(fileLength));
                dialog.setMessage(message);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new CancelBackListener(this));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new RetryDownloadListener(this));
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new CancelDownloadListener(this));
                dialog.show();
            } else {
                startDownload();
            }
            // Shows the partial file's share at once, e.g. 51200 of 204800 bytes gives 25%.
            if (fileLength > 0) {
                setProgress((int)(file.length() * 100 / fileLength));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.button) {
            // After opening the WPS page the screen is left.
            if (wpsMissing) {
                Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mo.wps.cn/"));
                startActivity(install);

                getActivity().onBackPressed();
            } else {
                FileOpener.openFile(getActivity(), new File(localPath), "*");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without usable external storage the activity finishes and the arguments are not read.
        if (!Utility.checkSdCard(getActivity())) {
            getActivity().finish();
        } else {
            Bundle args = getArguments();
            if (args != null) {
                attachmentUri = args.getParcelable("attachment_uri");
                attachmentId = args.getString("attachment_id");
                downloadUri = args.getString("download_uri");
                fileName = args.getString("filename");
                fileLength = args.getLong("length", 0);
                if (args.containsKey("appType")) {
                    appType = args.getString("appType");
                }
                syncPlayTime = args.getBoolean("sync_play_time", false);

            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed together with the view so it does not outlive the window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        {
            View titleView = view.findViewById(R.id.title_bar);
            ViewUtil.setBackgroundWithPadding(titleView, R.drawable.transparent);
            // The back button, when the layout has one, is relabelled as cancel and handled in
            // onClick.
            Button backBtn = (Button) view.findViewById(R.id.title_left_btn);
            if (backBtn != null) {
                backBtn.setText(R.string.cancel);
                backBtn.setVisibility(View.VISIBLE);
                backBtn.setOnClickListener(this);
            }
        }


        progressBar = (CircleProgressBar) view.findViewById(R.id.progress);
        nameView = (TextView) view.findViewById(R.id.name);
        progressText = (TextView) view.findViewById(R.id.progress_text);
        statusView = (TextView) view.findViewById(R.id.status);
        actionButton = (Button) view.findViewById(R.id.button);
        actionButton.setOnClickListener(this);
        tipView = (TextView) view.findViewById(R.id.tip);
        tipView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

}
