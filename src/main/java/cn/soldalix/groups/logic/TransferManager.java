/*
 * Runs file uploads and downloads, each on its own new Thread. Each transfer builds an HTTP
 * request, executes it through RequestSender, maps the integer result code to a Volley error class
 * and then calls the response listener. Uploads are static and fire-and-forget. Downloads go
 * through the singleton from getInstance, which records keyed DownloadTask objects in a map so
 * cancelTask can flag them until they finish and remove themselves. Progress goes from the
 * transport ProgressListener to per-task ProgressCallback objects: throttled for uploads, and for
 * downloads also sent to the static listeners list when notifyGlobally is set. Listener callbacks
 * run on the worker thread.
 */
package cn.soldalix.groups.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import cn.rallatra.android.framework.http.DefaultRequestInfo;
import cn.rallatra.android.framework.http.HttpResult;
import cn.rallatra.android.framework.util.StringUtils;
import cn.rallatra.base.Payload;
import cn.rallatra.base.listener.ProgressListener;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.net.ClassResponseParser;
import cn.soldalix.groups.logic.transport.net.DownloadResultHandler;
import cn.soldalix.groups.logic.transport.net.ProgressMultipartEntity;
import cn.soldalix.groups.logic.transport.net.RequestSender;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;

/**
 * The only instance state is the tasks map, guarded by the instance lock that startDownload,
 * cancelTask and removeTask share.
 */
public class TransferManager extends ContextHolder {

    /**
     * Receives progress for one transfer; tag is the caller's own object, passed back unchanged so
     * one callback can serve several transfers.
     */
    public interface ProgressCallback {
        void onProgress(Object tag, long progress, int step, long max);
    }

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile TransferManager instance;

    /**
     * The first call creates the singleton, and the Context of any later call is ignored. The
     * outer null check skips the lock once the instance is set; the inner check stops two racing
     * threads from each creating one.
     */
    public static TransferManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TransferManager.class) {
                if (instance == null) {
                    instance = new TransferManager(context);
                }
            }
        }
        return instance;
    }

    private TransferManager(Context context) {
        // The application context is kept instead of the caller's, so an Activity passed to the
        // first call is not retained for the singleton's lifetime.
        super(context.getApplicationContext());
    }

    /**
     * notifyProgress iterates this list while holding the TransferManager class lock; a change
     * made to it from another thread during that loop, without the lock, can make the loop throw
     * ConcurrentModificationException.
     */
    protected static final ArrayList<ProgressCallback> listeners = new ArrayList<ProgressCallback>();

    /**
     * Returns at once; the outcome reaches respListener later, from the worker thread. type
     * becomes the header type of the response.
     */
    public static void upload(final String uri, String fileName, final Object tag, int type, ProgressCallback callback, TransportResponse.ResponseListener respListener) {
        ResponseHeader header = new ResponseHeader();
        header.setType(type);
        // The key is the local path and the value is the caller's tag. The pair rides on the
        // header that UploadTask copies into the response, so the listener can match a result to
        // its file.
        RequestParam param = new RequestParam();
        param.setKey(uri);
        param.setValue(tag);
        header.setExtra(param);

        DefaultRequestInfo httpRequest = new DefaultRequestInfo();
        httpRequest.setUrl(ServerUrls.getUploadUrl());
        httpRequest.setMethod("POST");

        // uri is treated as a plain filesystem path through the File(String) constructor.
        File src = new File(uri);
        // A null fileName falls back to the last path segment, so "/sdcard/a/photo.jpg" is sent as
        // "photo.jpg".
        if (fileName == null) {
            fileName = src.getName();
        }

        // Uri.encode percent-escapes the name, so "my file.jpg" becomes "my%20file.jpg".
        org.apache.http.entity.mime.a.d body = new org.apache.http.entity.mime.a.d(src, Uri.encode(fileName), "application/octet-stream");

        ProgressListener listener = null;
        // Without a callback no listener is built, and ProgressMultipartEntity receives null.
        // src.length() is read before the upload starts as the total reported to the callback, and
        // it is 0 for a missing file.
        if (callback != null) {
            listener = new UploadProgressListener(tag, src.length(), callback);
        }

        ProgressMultipartEntity entity = new ProgressMultipartEntity(listener);
        entity.addPart("file", body);
        httpRequest.setEntity(entity);

        // Each upload gets a plain new Thread, with no pool or queue.
        Runnable task = new UploadTask(header, respListener, httpRequest);
        new Thread(task).start();
    }

    /**
     * 文件上传
     *
     * @param uri          文件的URI, 文件在本地的路径
     * @param fileName     指定上传文件名(不带路径)，null是源文件名
     * @param tag          标签, 需要传递的参数
     * @param callback     上传进度回调
     * @param respListener 应答监听
     */
    public static void upload(String uri, String fileName, Object tag, ProgressCallback callback, TransportResponse.ResponseListener respListener) {
        // Uses upload type 768; downloads without an explicit type use 769.
        upload(uri, fileName, tag, 768, callback, respListener);
    }

    /**
     * Pairs an upload's local path (key) with the caller's tag (value); it is carried as the
     * header extra.
     */
    public final static class RequestParam {
        private String key;
        private Object value;

        public final String getKey() {
            return key;
        }

        public final void setKey(String key) {
            this.key = key;
        }

        public final Object getValue() {
            return value;
        }

        public final void setValue(Object value) {
            this.value = value;
        }

    }

    /**
     * Download response: carries the raw HttpResult as its Payload, next to the header and error
     * that DownloadTask.run sets.
     */
    public final static class TransferResponse extends TransportResponse {

        private Payload response;

        public final Payload getResponse() {
            return response;
        }

        public final void setResponse(Payload response) {
            this.response = response;
        }
    }

    /**
     * Throttles upload progress: step sizes accumulate, and the callback fires only after about
     * 1/25 of the file has passed since the last call.
     */
    private static final class UploadProgressListener implements ProgressListener {
        private Object tag;
        private ProgressCallback callback;
        private int reported;
        private long taskLength;
        /**
         * With length 1000 the threshold is 40, so steps of 16 fire the callback at 48, 96 and
         * 144, once every third step. Files under 25 bytes give threshold 0, so every step fires.
         */
        private long threshold;

        public UploadProgressListener(Object tag, long length, ProgressCallback callback) {
            this.tag = tag;
            this.taskLength = length;
            this.callback = callback;
            // 每隔4%回调一次进度
            this.threshold = length / 25L;
        }

        @Override
        public final void onProgress(long progress, int step, long max) {
            // reported counts bytes since the last callback, not total progress. The entity's
            // progress is passed on unchanged, but max is replaced by the length read when the
            // upload was set up.
            reported += step;
            if (reported >= threshold) {
                callback.onProgress(tag, progress, step, taskLength);
                // Resetting to 0 drops the bytes past the threshold, so the next callback waits
                // for another full threshold.
                reported = 0;
            }
        }
    }

    /**
     * Executes one upload synchronously on its worker thread and maps the result code to a Volley
     * error before notifying.
     */
    private static final class UploadTask implements Runnable {

        private final ResponseHeader request;

        private final DefaultRequestInfo httpRequest;

        private TransportResponse.ResponseListener responseCallback;

        public UploadTask(ResponseHeader request, TransportResponse.ResponseListener responseCallback, DefaultRequestInfo httpRequest) {
            this.request = request;
            this.responseCallback = responseCallback;
            this.httpRequest = httpRequest;
        }

        @Override
        public final void run() {
            // Blocks this thread until the request finishes; FileResponse is the class the parser
            // is given for the body.
            HttpResult result = RequestSender.execute(httpRequest, new ClassResponseParser(FileResponse.class));
            // With no listener the result is dropped; nothing else records an upload's outcome.
            if (responseCallback != null) {
                final TransportResponse response = new TransportResponse();
                response.setHeader(request);
                // Data is set before the code is checked, so it is on the response whatever the
                // outcome.
                response.setData(result.getValue());
                VolleyError error = null;
                // Code 2 is the only success for uploads and leaves error null; every other code
                // produces a non-null error below.
                switch (result.getCode()) {
                    case 2: {
                        break;
                    }
                    default: {
                        // The HTTP status is wrapped in a NetworkResponse with a zero-byte body
                        // and empty headers so the Volley error types can carry it.
                        NetworkResponse networkResponse = new NetworkResponse(result.getStatusCode(), new byte[0], Collections.<String, String>emptyMap(), false);
                        switch (result.getCode()) {
                            case -6: {
                                error = new ParseError(networkResponse);
                                break;
                            }
                            // 以下结果码作为网络错误处理
                            case -1:
                            case -3:
                            case -5:
                            // Codes -1, -2, -3 and -5 all become NetworkError.
                            case -2: {
                                error = new NetworkError(networkResponse);
                                break;
                            }
                            // -4 becomes TimeoutError, which does not carry the status code.
                            case -4: {
                                error = new TimeoutError();
                                break;
                            }
                            default: {
                                final int statusCode = result.getStatusCode();
                                // Any other code with an HTTP status from 500 to 599, such as 503,
                                // becomes ServerError; a 404 stays null here and gets the generic
                                // VolleyError below.
                                if (statusCode >= 500 && statusCode <= 599) {
                                    error = new ServerError(networkResponse);
                                }
                                break;
                            }
                        }
                        // 未能识别的作为一般错误处理
                        if (error == null) {
                            error = new VolleyError(networkResponse);
                        }
                        break;
                    }
                }
                response.setError(error);
                // Called on the upload thread, so a listener that touches UI must post back to the
                // main thread itself.
                responseCallback.onResponse(response);
            }
        }
    }

    /**
     * Maps a caller-supplied task key to its running download. Only keyed downloads are stored,
     * and entries leave through removeTask when the download completes or through cancelTask.
     */
    private HashMap<String, OptionState> tasks = new HashMap<String, OptionState>();

    /**
     * Uses the instance lock, so removal from a worker thread cannot interleave with startDownload
     * or cancelTask changing the map.
     */
    private synchronized void removeTask(String taskKey) {
        tasks.remove(taskKey);
    }

    /**
     * Describes one download: url and localPath drive the request, and uri, fileName, size and
     * userId identify the content-provider row updated when it finishes.
     */
    public static class TransferRequest {

        private String url;

        private String localPath;

        private String userId;

        private String fileName;

        private Uri uri;

        private long offset;

        private long size;

        private int priority;

        /**
         * The listener and task are held weakly, so a TransferRequest kept by a caller does not
         * keep a finished DownloadTask alive; the getters return null once it is collected.
         */
        private WeakReference<ProgressListener> listener;

        private WeakReference<OptionState> task;

        public final void setPriority(int priority) {
            this.priority = priority;
        }

        public final void setOffset(long offset) {
            this.offset = offset;
        }

        public final void setUri(Uri uri) {
            this.uri = uri;
        }

        public final void setListener(ProgressListener listener) {
            this.listener = new WeakReference<ProgressListener>(listener);
        }

        public final void setTask(OptionState task) {
            this.task = new WeakReference<OptionState>(task);
        }

        public final void setUrl(String url) {
            this.url = url;
        }

        public final String getLocalPath() {
            return localPath;
        }

        public final void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public final ProgressListener getListener() {
            return listener != null ? listener.get() : null;
        }

        public final void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public final OptionState getTask() {
            return task != null ? task.get() : null;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final String getUrl() {
            return url;
        }

        public final long getOffset() {
            return offset;
        }

        public final int getPriority() {
            return priority;
        }

        public final Uri getUri() {
            return uri;
        }

        public final String getFileName() {
            return fileName;
        }

        public final long getSize() {
            return size;
        }

        public final String getUserId() {
            return userId;
        }
    }

    /**
     * Inner, non-static class, so run can call removeTask on the owning manager. One object serves
     * as the ProgressListener for its own request, the OptionState handle returned to callers and
     * the Runnable given to a new Thread.
     */
    private final class DownloadTask implements ProgressListener, OptionState, Runnable {
        private String taskKey;
        private Context context;
        private ResponseHeader request;
        private DefaultRequestInfo httpRequest;
        /**
         * Held weakly, so a callback owned by a screen can be collected while the download runs;
         * progress is then dropped without notice.
         */
        private WeakReference<ProgressCallback> progressListener;
        private boolean notifyGlobally;
        /**
         * volatile because cancel is called from another thread while run reads the flag on the
         * worker thread.
         */
        private volatile boolean cancelled;
        private TransportResponse.ResponseListener responseCallback;
        private Object tag;

        public DownloadTask(Context context, ResponseHeader request, TransportResponse.ResponseListener respListener, DefaultRequestInfo httpRequest,
                            ProgressCallback callback, Object tag, String taskKey) {
            this.context = context;
            this.request = request;
            this.responseCallback = respListener;
            this.httpRequest = httpRequest;
            if (callback != null) {
                this.progressListener = new WeakReference<ProgressCallback>(callback);
            }
            this.tag = tag;
            this.notifyGlobally = false;
            this.taskKey = taskKey;
        }

        /**
         * Forwards each event to the per-task callback if it is still reachable, then to the
         * global listeners when notifyGlobally is set. Unlike uploads, no throttling is applied.
         */
        @Override
        public final void onProgress(long total, int step, long progress) {
            if (progressListener != null) {
                ProgressCallback listener = progressListener.get();
                if (listener != null) {
                    listener.onProgress(tag, total, step, progress);
                }
            }
            if (notifyGlobally) {
                notifyProgress(tag, total, step, progress);
            }
        }

        @Override
        public final boolean isEnabled() {
            return cancelled;
        }

        @Override
        public final boolean cancel() {
            // cancel marks the task cancelled and isEnabled reports that flag. run checks it
            // only once, before the request, so cancelling a request already in flight still lets
            // it complete and call back.
            cancelled = true;
            return true;
        }

        /**
         * On result code 2 only, marks the matching content-provider row with the local path under
         * lUri and 100 under ls.
         */
        private void updateDownloadStatus(HttpResult result) {
            if (result.getCode() == 2) {
                TransferRequest req = ((TransferRequest) request.getExtra());
                Uri uri = req.getUri();
                if (uri != null) {
                    String aId = req.getFileName();
                    long id = req.getSize();
                    // Nothing is written unless the getSize value is positive or the file name is
                    // non-blank.
                    if (id > 0 || !StringUtils.isBlank(aId)) {
                        ContentValues values = new ContentValues(1);
                        values.put("lUri", req.getLocalPath());
                        values.put("ls", 100);
                        ContentResolver cr = context.getContentResolver();
                        int count = 0;
                        // First tries the row whose _id equals the getSize value; for example, 12
                        // updates the row where _id = "12".
                        if (id > 0) {
                            count = cr.update(uri, values, "_id=?", new String[]{String.valueOf(id)});
                        }
                        // Falls back to matching aId (the file name) and userId when the _id
                        // update was skipped or matched no rows.
                        if (count <= 0 && !StringUtils.isBlank(aId)) {
                            cr.update(uri, values, "aId=? AND userId=?", new String[]{aId, req.getUserId()});
                        }
                    }
                }
            }
        }

        @Override
        public final void run() {
            // A task cancelled before its thread runs does nothing: no request, no callback and no
            // removal from tasks here, since cancelTask removes its entry itself.
            if (!cancelled) {
                HttpResult result = RequestSender.execute(httpRequest, new DownloadResultHandler((TransferRequest) request.getExtra()));
                // Without a response listener, the download still updates the provider row and
                // leaves the task map.
                if (responseCallback == null) {
                    updateDownloadStatus(result);
                    if (taskKey != null) {
                        removeTask(taskKey);
                    }
                } else {
                    TransferResponse response = new TransferResponse();
                    response.setHeader(request);
                    response.setResponse(result);
                    VolleyError error = null;
                    switch (result.getCode()) {
                        // Codes 2 and 3 both count as success with no error; updateDownloadStatus
                        // acts only on 2, so code 3 writes nothing to the provider.
                        case 2:
                        case 3: {
                            updateDownloadStatus(result);
                            break;
                        }
                        default: {
                            // Error codes map exactly as in UploadTask.run.
                            NetworkResponse networkResponse = new NetworkResponse(result.getStatusCode(), new byte[0], Collections.<String, String>emptyMap(), false);
                            switch (result.getCode()) {
                                case -6: {
                                    error = new ParseError(networkResponse);
                                    break;
                                }
                                // 以下结果码作为网络错误处理
                                case -1:
                                case -3:
                                case -5:
                                case -2: {
                                    error = new NetworkError(networkResponse);
                                    break;
                                }
                                case -4: {
                                    error = new TimeoutError();
                                    break;
                                }
                                default: {
                                    final int statusCode = result.getStatusCode();
                                    if (statusCode >= 500 && statusCode <= 599) {
                                        error = new ServerError(networkResponse);
                                    }
                                    break;
                                }
                            }
                            // 未能识别的作为一般错误处理
                            if (error == null) {
                                error = new VolleyError(networkResponse);
                            }
                            break;
                        }
                    }
                    response.setError(error);
                    responseCallback.onResponse(response);
                    // The entry is removed after the listener returns, so cancelTask can still
                    // find it during onResponse.
                    if (taskKey != null) {
                        removeTask(taskKey);
                    }
                }
            }
        }
    }

    /**
     * 开始一个文件传输任务，返回任务句柄
     *
     * @param request      传输请求参数
     * @param type         传输类型
     * @param callback     进度监听
     * @param tag          标签
     * @param resume       是否断点续传
     * @param taskKey      任务Key，同一个任务Key相同
     * @param respListener 接收传输结果监听器
     */
    public final synchronized OptionState startDownload(TransferRequest request, int type, ProgressCallback callback, Object tag, boolean resume, String taskKey, TransportResponse.ResponseListener respListener) {
        // The TransferRequest becomes the header extra; run reads it back for
        // DownloadResultHandler and for the provider update.
        ResponseHeader header = new ResponseHeader();
        header.setType(type);
        header.setExtra(request);

        tag = "use_request_as_progress_key".equals(null) ? header : tag;

        DefaultRequestInfo httpRequest = new DefaultRequestInfo();
        httpRequest.setUrl(request.getUrl());
        httpRequest.setMethod("GET");

        // Resume applies only when the local file exists and is longer than 1024 bytes; shorter
        // files are downloaded whole.
        if (resume) {
            String path = request.getLocalPath();
            File localFile = new File(path);
            if (localFile.exists()) {
                long length = localFile.length();
                // 如果本地文件大小大于1024个字节, 启用断点续传
                if (length > 1024) {
                    // Range asks for the bytes after those already on disk: a 5000-byte file
                    // yields "bytes=5000-".
                    Header h = new BasicHeader("Range", String.format("bytes=%d-", length));
                    httpRequest.setHeaders(new Header[]{h});
                }
            }
        }

        // The application context is passed, so the task's provider update does not hold a
        // shorter-lived context.
        DownloadTask task = new DownloadTask(getContext().getApplicationContext(), header, respListener, httpRequest, callback, tag, taskKey);

        // Both links are weak references kept on the request, which run also hands to
        // DownloadResultHandler.
        request.setListener(task);
        request.setTask(task);

        // The thread starts before the task is stored, but this method holds the instance lock, so
        // the worker's removeTask waits until the put below is done and a fast completion cannot
        // remove the key first.
        new Thread(task).start();
        // A null taskKey leaves the download untracked, so cancelTask cannot reach it; the
        // returned handle is then the only way to cancel it.
        if (taskKey != null) {
            tasks.put(taskKey, task);
        }
        return task;
    }

    /**
     * 下载文件，忽略下载进度，也不进行断点续传
     *
     * @param request      传输请求参数
     * @param respListener 接收传输结果监听器
     * @return 任务句柄（用于任务操作）
     */
    public final OptionState startDownload(TransferRequest request, TransportResponse.ResponseListener respListener) {
        // Type 769, with no progress callback, no tag, no resume and no task key.
        return startDownload(request, 769, null, null, false, null, respListener);
    }

    /**
     * Flags the task and drops its key from the map; an unknown key does nothing.
     */
    public final synchronized void cancelTask(String taskKey) {
        OptionState task = tasks.get(taskKey);
        if (task != null) {
            task.cancel();
        }
        tasks.remove(taskKey);
    }

    /**
     * Static and synchronized on the class, not the instance, so it does not contend with the
     * tasks map lock. Callbacks run on the calling download thread while the class lock is held.
     */
    protected static synchronized void notifyProgress(Object tag, long progress, int step, long max) {
        for (ProgressCallback callback : listeners) {
            callback.onProgress(tag, progress, step, max);
        }
    }
}
