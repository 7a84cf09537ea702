/*
 * Runs the app's background server chores: checking for a new version and for welcome covers,
 * uploading client info, log and crash files through TransferManager, and downloading the update
 * package. Each request carries a numeric type in its ResponseHeader, and onResponse switches on
 * that same number, so every type set when sending must match a case there. Version and cover
 * results are written to the "default_v2" shared preferences. ApkDownloadManager is one shared
 * instance that tags each download with a rising id and reacts only to the reply for the latest
 * one. It passes progress and results on to weakly held listeners.
 */
package cn.soldalix.groups.logic;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.PrefsUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.rallatra.android.framework.util.SystemIntents;
import cn.rallatra.base.Payload;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.logic.transport.data.CoverResponse;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.VersionUpdate;
import cn.soldalix.groups.util.CrashHandler;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Acts as its own response listener: the request methods wrap this object in a ResponseDispatcher,
 * so replies reach onResponse below as well as the caller's listener.
 */
public final class VersionUpdateManager extends ContextHolder implements TransportResponse.ResponseListener {
    public VersionUpdateManager(Context context) {
        super(context);
    }

    /**
     * Fixed path under the public directory; ApkDownloadManager.startDownload always targets this
     * file, so every update download writes to the same place.
     */
    public static File getVersionApkFile() {
        return new File(MGApp.getPublicDir(), "apk/version.apk");
    }

    /**
     * The timestamp fills the id query parameter through %1$d, so a value of 1500 asks for
     * check.json?id=1500. Type 515 routes the reply into the cover branch of onResponse.
     */
    public final RequestHandle requestCoverCheck(long timestamp, TransportResponse.ResponseListener responseListener) {
        ResponseHeader responseHeader = new ResponseHeader();
        responseHeader.setType(515);
        String formattedUrl = ServerUrls.formatUrl("/rest/cover/check.json?id=%1$d", timestamp);
        GsonRequest request = new GsonRequest(getContext(), 0, formattedUrl, null,
                responseHeader, new ResponseDispatcher(this, responseListener), CoverResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Type 512 routes the reply into the version branch of onResponse, which stores the newest
     * version in preferences before the caller's listener can read it.
     */
    public final RequestHandle requestVersionUpdate(TransportResponse.ResponseListener listener) {
        ResponseHeader header = new ResponseHeader();
        header.setType(512);
        GsonRequest request = new GsonRequest(getContext(), 0, ServerUrls.versionCheckUrl, null,
                header, new ResponseDispatcher(this, listener), CheckVersionUpdateResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Each call starts a new plain thread, because building the report and uploading it does file
     * and network work.
     */
    public final void uploadClientInfo() {
        new Thread(new ClientInfoUploadTask(getContext())).start();
    }

    /**
     * Inner (non-static) class so the upload step can reach the outer getContext for
     * TransferManager.
     */
    final class ClientInfoUploadTask implements Runnable {

        private Context context;

        public ClientInfoUploadTask(Context context) {
            this.context = context;
        }

        @Override
        public final void run() {
            FileOutputStream fileOutputStream = null;
            try {
                String name = "clientinfo";
                Context context = this.context;
                // Builds a text report of system, memory and storage info separated by blank
                // lines, then an AppVersion=name_code line.
                StringBuilder builder = new StringBuilder();
                String separator = "\n";
                CrashHandler.appendSystemInfo(context, builder, separator);
                builder.append(separator);
                CrashHandler.appendMemoryInfo(context, builder, separator);
                builder.append(separator);
                CrashHandler.appendStorageInfo(context, builder, separator);
                try {
                    // If the package lookup fails, the report is still written, just without the
                    // AppVersion line.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    builder.append("\nAppVersion=").append(packageInfo.versionName).append("_").append(packageInfo.versionCode);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                // MODE_PRIVATE without append replaces the previous report each run.
                fileOutputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
                byte[] bytes = builder.toString().getBytes("UTF-8");
                fileOutputStream.write(bytes, 0, bytes.length);
                File clientInfoFile = new File(context.getFilesDir(), name);
                // A missing or empty report ends the task here; the finally block still closes the
                // stream.
                if ((!clientInfoFile.exists()) || (clientInfoFile.length() < 1L)) {
                    return;
                }
                // Remote name joins account name and user id, e.g. account "acct" with id 42 gives
                // "acct_clientinfo_42.log".
                TransferManager.getInstance(getContext()).upload(clientInfoFile.getPath(), String.format("%s_clientinfo_%s.log", UserInfo.getInstance().getAccountName(), UserInfo.getInstance().getUserId()), null, null, null);
            } catch (Exception e) {
                Logger.error("CommonFuncManager", "uploadClientInfo error", e);
            } finally {
                NetworkUtils.closeQuietly(fileOutputStream);
            }
        }
    }

    /**
     * The type picks which log file Logger.getLogFile returns; the work runs on a new thread.
     */
    public final void uploadLogFile(int type) {
        new Thread(new LogUploadTask(type)).start();
    }

    final class LogUploadTask implements Runnable {

        private int logType;

        public LogUploadTask(int logType) {
            this.logType = logType;
        }

        @Override
        public final void run() {
            FileInputStream fileInputStream = null;
            ZipOutputStream zipOutputStream = null;
            // Without a network, no zip is built and nothing is uploaded.
            if (!NetworkUtils.isNetworkAvailable()) {
                return;
            }
            File logFile = Logger.getLogFile(logType);
            // A missing or empty log file skips the whole task.
            if ((logFile.exists()) && (logFile.length() >= 1L)) {
                // The zip reuses one fixed file, "logUpload", which FileOutputStream truncates on
                // each run.
                File zipFile = new File(MGApp.getPublicDir(), "logUpload");
                if (!zipFile.exists()) {
                    try {
                        // A failed create is ignored; opening the FileOutputStream below then
                        // either creates the file or throws into the catch.
                        zipFile.createNewFile();
                    } catch (IOException ignored) {
                    }
                }
                try {
                    fileInputStream = new FileInputStream(logFile);
                    zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
                    // Level 9 is the strongest deflate setting.
                    zipOutputStream.setLevel(9);
                    // entry name: file name bytes re-decoded as GB2312
                    zipOutputStream.putNextEntry(new ZipEntry(new String(logFile.getName().getBytes("8859_1"), "GB2312")));
                    // Copies the log into the single zip entry in 16 KB chunks.
                    byte[] buffer = new byte[16384];
                    int i;
                    while ((i = fileInputStream.read(buffer, 0, buffer.length)) != -1) {
                        zipOutputStream.write(buffer, 0, i);
                    }
                    // Closed and nulled here so the finally block does not close it a second time.
                    fileInputStream.close();
                    fileInputStream = null;
                    zipOutputStream.flush();
                } catch (Exception e) {
                    Logger.error("CommonFuncManager", "uploadLogFile error", e);
                    // On any error the task returns before uploading; the finally block still
                    // closes both streams.
                    return;
                } finally {
                    NetworkUtils.closeQuietly(fileInputStream);
                    try {
                        if (zipOutputStream != null) {
                            // The entry is closed before the stream; an error here is ignored so
                            // the stream close below still runs.
                            zipOutputStream.closeEntry();
                        }
                    } catch (Exception ignored) {
                    }
                    NetworkUtils.closeQuietly(zipOutputStream);
                }
                // Runs only after the finally block has closed the zip, so the uploaded file is
                // complete; user id 42 gives "42.log.zip".
                TransferManager.getInstance(getContext()).upload(zipFile.getPath(), String.format("%s.log.zip", UserInfo.getInstance().getUserId()), null, null, null);
            }
        }
    }

    public final void uploadCrashLog(File file) {
        // Only a non-empty file is sent. Type 513 and this listener make the 513 branch of
        // onResponse delete the local file once the upload succeeds.
        if (file.exists() && file.length() >= 1L) {
            TransferManager.getInstance(getContext()).upload(file.getPath(), "android-crash.log",
                    null, 513, null, this);
        }
    }

    @Override
    public final void onResponse(TransportResponse response) {
        ResponseHeader header = response.getHeader();
        switch (header.getType()) {
            case 513: {
                FileResponse body = (FileResponse) response.getData();
                // A code of 1 counts as success; any other code or a null body keeps the file.
                if (body != null && body.getCode() == 1) {
                    try {
                        // The header extra carries the TransferManager.RequestParam whose key is
                        // the local path. Any exception, such as a different extra type, just
                        // skips deletion.
                        TransferManager.RequestParam param = (TransferManager.RequestParam) header.getExtra();
                        File file = new File(param.getKey());
                        // If the file cannot be deleted now, it is scheduled for removal when the
                        // VM exits.
                        if (file.exists() && !file.delete()) {
                            file.deleteOnExit();
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                break;
            }
            case 515: {
                CoverResponse coverResponse = (CoverResponse) response.getData();
                // The last check time is stored on every successful reply, even one that lists no
                // covers.
                if (null != coverResponse && coverResponse.getCode() == 1) {
                    Context context = getContext();
                    Date date = new Date();
                    SharedPreferences.Editor editor = context.getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS).edit();
                    editor.putString("welcome_cover_last_time", TimeFormatUtil.formatFullTime(date));
                    PrefsUtils.commitEditor(editor);
                    List<CoverResponse.CoverInfo> covers = coverResponse.getCovers();
                    if (covers != null && !covers.isEmpty()) {
                        // The whole response is cached as JSON before downloads start. Each cover
                        // is then fetched into the cache as "<fileId>.png".
                        Utility.saveJsonCache(getContext(), "welcomeCoverFile", "welcomeCoverFile", coverResponse);
                        for (CoverResponse.CoverInfo coverInfo : covers) {
                            TransferManager.TransferRequest request = new TransferManager.TransferRequest();
                            request.setUrl(ServerUrls.getFullUrl(coverInfo.getFileId()));
                            request.setLocalPath(FileUtils.getCacheFile(String.format("%s.png", coverInfo.getFileId())).getPath());
                            TransferManager.getInstance(getContext()).startDownload(request, null);
                        }
                    }
                }
                break;
            }
            case 512: {
                CheckVersionUpdateResp updateResp = (CheckVersionUpdateResp) response.getData();
                if (updateResp != null && updateResp.getCode() == 1) {
                    List<CheckVersionUpdateResp.VersionInfo> versions = updateResp.getVersions();
                    if (null != versions && !versions.isEmpty()) {
                        // Only the first listed version is considered.
                        CheckVersionUpdateResp.VersionInfo info = versions.get(0);
                        // A blank download URI falls through to the block below, which records
                        // only the check time.
                        if (!StringUtils.isBlank(info.getDownloadUri())) {
                            SharedPreferences.Editor editor = getContext().getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS).edit();
                            editor.putString("version_last_check_time", TimeFormatUtil.formatFullTime(new Date()));
                            editor.putInt("version_code_new", info.getBuildCount());
                            editor.putString("version_name_new", info.getCurrentVersion());
                            editor.putString("version_desc_new", info.getVersionDesc());
                            editor.putString("version_url_new", info.getDownloadUri());
                            editor.putLong("version_size_new", info.getFileSize());
                            editor.putInt("version_status_new", info.getStatus());
                            editor.commit();
                            // The data-changed notification is sent only in this branch, after the
                            // new version fields are committed.
                            response.notifyDataChanged();
                            break;
                        }
                    }
                    // Reached when the code is 1 but no usable version exists. Only the check time
                    // is updated, so earlier version_*_new values stay. A non-1 code writes
                    // nothing.
                    Context context = getContext();
                    Date date = new Date();
                    SharedPreferences.Editor editor = context.getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS).edit();
                    editor.putString("version_last_check_time", TimeFormatUtil.formatFullTime(date));
                    PrefsUtils.commitEditor(editor);
                    break;
                }
                break;
            }

        }
    }


    /**
     * Shared downloader for the update package. startDownload opens a transfer that reports back
     * here through onProgress and onResponse, and the result is then forwarded to the optional
     * listeners.
     */
    public static class ApkDownloadManager extends ContextHolder implements TransferManager.ProgressCallback, TransportResponse.ResponseListener {
        /**
         * Lazily created with double-checked locking. The context from the first call is kept, and
         * later contexts are ignored.
         */
        private static ApkDownloadManager instance = null;
        /**
         * Weak references so a screen registered as listener is not kept alive by this singleton.
         */
        private WeakReference<TransportResponse.ResponseListener> responseListener;
        private WeakReference<TransferManager.ProgressCallback> progressListener;
        private DownloadNotifier callback;
        /**
         * Incremented by each startDownload and stored as the request priority, so replies can be
         * matched to the latest download.
         */
        private int requestId;
        private long downloadedBytes;
        private long totalBytes;
        private int lastPercent;
        private long lastProgressTime;
        private boolean downloading;

        private OptionState downloadTask;

        private ApkDownloadManager(Context context) {
            super(context);
        }

        public static ApkDownloadManager getInstance(Context context) {
            if (instance == null) {
                synchronized (ApkDownloadManager.class) {
                    if (instance == null) {
                        instance = new ApkDownloadManager(context);
                    }
                }
            }
            return instance;
        }

        @Override
        public final void onResponse(TransportResponse response) {
            ResponseHeader header = response.getHeader();
            switch (header.getType()) {
                case 514: {
                    TransferManager.TransferRequest request = (TransferManager.TransferRequest) header.getExtra();
                    int priority = request.getPriority();
                    int oldRequestId = this.requestId;
                    // Replies from older downloads are ignored entirely. After two startDownload
                    // calls requestId is 2, so a reply carrying priority 1 changes nothing.
                    if (oldRequestId == priority) {
                        Payload payload = ((TransferManager.TransferResponse) response).getResponse();
                        int n = payload != null ? payload.getCode() : 0;
                        // Payload code 2 is treated as a finished download and launches the
                        // installer. NEW_TASK is needed because the held context is not
                        // necessarily an Activity.
                        if (2 == n) {
                            Intent intent = SystemIntents.createInstallIntent(new File(request.getLocalPath()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);
                            File file = new File(request.getLocalPath());
                            CheckVersionUpdateResp.VersionInfo versionInfo = AppPreferences.getVersionInfo(getContext());
                            long fileSize = versionInfo.getFileSize();
                            // The size compare with the stored version info only logs; the install
                            // has already been started.
                            if (file.exists() && file.length() != fileSize) {
                                Logger.warn("ApkDownloadManager", String.format("download update size mismatch. info: %d, actual: %d, versionCode: %s", fileSize, file.exists() ? file.length() : 0L, versionInfo.getBuildCount()));
                            }
                        }
                        // For any payload code of the current request, the flag is reset, any
                        // notification is cleared and the reply is forwarded.
                        downloading = false;
                        DownloadNotifier status = this.callback;
                        if (status != null) {
                            status.cancel();
                        }
                        WeakReference<TransportResponse.ResponseListener> listenerRef = this.responseListener;
                        if (listenerRef != null) {
                            TransportResponse.ResponseListener listener = listenerRef.get();
                            if (listener != null) {
                                listener.onResponse(response);
                            }
                        }
                    }
                    break;
                }
            }
        }

        public final void setResponseListener(TransportResponse.ResponseListener listener) {
            this.responseListener = new WeakReference<>(listener);
        }

        public final void setProgressListener(TransferManager.ProgressCallback callback) {
            this.progressListener = new WeakReference<>(callback);
        }

        @Override
        public final void onProgress(Object key, long bytes, int code, long totalBytes) {
            if (downloading) {
                long uptimeMillis = SystemClock.uptimeMillis();
                if (uptimeMillis - lastProgressTime >= 2000L) {
                    // Multiplying by 100 in long arithmetic before dividing keeps the percentage
                    // from truncating to 0.
                    int percent = (int) (100L * bytes / totalBytes);
                    if (percent - lastPercent >= 5) {
                        downloadedBytes = bytes;
                        this.totalBytes = totalBytes;
                        lastPercent = percent;
                        lastProgressTime = uptimeMillis;
                        if (this.callback != null) {
                            this.callback.onProgress(key, bytes, code, totalBytes);
                        }
                        WeakReference<TransferManager.ProgressCallback> listenerRef = this.progressListener;
                        if (listenerRef != null) {
                            TransferManager.ProgressCallback listener = listenerRef.get();
                            if (listener != null) {
                                listener.onProgress(key, bytes, code, totalBytes);
                            }
                        }
                    }
                }
            }
        }

        public final boolean isDownloading() {
            return downloading;
        }

        /**
         * Synchronized so the id increment and the state reset cannot interleave between callers;
         * it always returns true.
         */
        public final synchronized boolean startDownload(String url, long offset) {
            TransferManager.TransferRequest request = new TransferManager.TransferRequest();
            request.setUrl(url);
            request.setLocalPath(getVersionApkFile().getPath());
            request.setOffset(offset);
            // Pre-increment, so the first download gets id 1 and each new one invalidates replies
            // to the previous one.
            request.setPriority(++requestId);
            // Type 514 and this object as both response and progress callback route the transfer's
            // events back into this class.
            downloadTask = TransferManager.getInstance(getContext()).startDownload(request, 514, this, null, false, null, this);

            downloadedBytes = 0L;
            totalBytes = 0L;
            lastPercent = 0;
            // Starting the clock now means the first progress report can come no sooner than 2
            // seconds after the start.
            lastProgressTime = SystemClock.uptimeMillis();
            downloading = true;
            getContext();
            callback = null;
            DownloadNotifier notifier = callback;
            return true;
        }

        /**
         * onResponse and onProgress check these for null, so clearing them simply stops
         * forwarding.
         */
        public final void clearListeners() {
            this.progressListener = null;
            this.responseListener = null;
        }

        /**
         * requestId is left unchanged, so a late reply for the current id is still handled by
         * onResponse.
         */
        public final void cancelDownload() {
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            if (callback != null) {
                callback.cancel();
            }
            downloading = false;
        }
    }

    /**
     * Shows download progress as a notification under the fixed id 4099, so each update replaces
     * the same notification and cancel removes it.
     */
    public static final class DownloadNotifier implements TransferManager.ProgressCallback {
        private NotificationManagerCompat notificationManager;
        private Context context;
        private CharSequence tickerText;
        private CharSequence contentText;

        public final void cancel() {
            notificationManager.cancel(4099);
        }

        @Override
        public final void onProgress(Object tag, long progress, int max, long current) {

            // The fourth argument receives totalBytes from ApkDownloadManager.onProgress; 250 of
            // 1000 bytes gives 25.
            int per = (int) (100L * progress / current);
            Notification notification = new Notification();
            notification.contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
            notification.contentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
            notification.contentView.setTextViewText(R.id.text, contentText);
            notification.contentView.setProgressBar(android.R.id.progress, 100, per, false);
            Intent download = VersionUpdate.createCancelIntent(context);
            // Tapping opens VersionUpdate's cancel intent; FLAG_UPDATE_CURRENT replaces the extras
            // of an existing matching PendingIntent.
            notification.contentIntent = PendingIntent.getActivity(context, 0, download, PendingIntent.FLAG_UPDATE_CURRENT);
            // Ongoing and no-clear, so the user cannot swipe it away; it disappears only through
            // cancel().
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            notification.icon = R.drawable.ic_notify;
            notification.tickerText = tickerText;
            notification.when = System.currentTimeMillis();
            notificationManager.notify(4099, notification);
        }
    }
}
