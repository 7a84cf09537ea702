/*
 * Writes an HTTP download response body to the transfer request's local path, reports byte
 * progress to the request's listener and records the outcome as a code on the HttpResult. A 206
 * response is appended to the existing file; any other 2xx except 204 overwrites it. The request's
 * task state is polled before setup and on every buffer, and when it reports enabled the download
 * stops as cancelled.
 */
package cn.soldalix.groups.logic.transport.net;

import cn.rallatra.base.listener.ProgressListener;
import cn.rallatra.android.framework.http.HttpResult;
import cn.rallatra.android.framework.http.ResultCallback;
import cn.rallatra.android.framework.util.NetworkUtils;
import cn.soldalix.groups.logic.OptionState;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.util.Logger;

import org.apache.http.HttpStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 下载结果处理器
 * 
 */
public final class DownloadResultHandler implements ResultCallback {

    /** DownloadRespEvent */
    private static final String tag = "DownloadRespEvent";

    /** 请求 */
    private TransferManager.TransferRequest request;

    public DownloadResultHandler(TransferManager.TransferRequest request) {
        super();
        this.request = request;
    }

    @Override
    public void onResult(HttpResult result) {
        int status = result.getStatusCode();
        // Error statuses and 204 are only logged; no code is set and nothing is written.
        if (status < 200 || status > 299 || status == HttpStatus.SC_NO_CONTENT) {
            ResultLogger.logResult(tag, result);
            return;
        }

        FileOutputStream oStream = null;
        InputStream iStream = null;
        try {
            iStream = result.getResponse().getEntity().getContent();

            String savePath = request.getLocalPath();
            if (savePath == null) {
                // Returning here still runs the finally block, which closes the input stream
                // already opened; the same holds for every early return below.
                return;
            }
            String uri = result.getRequestInfo().getUrl();
            OptionState state = request.getTask();
            // An enabled task state is treated as cancellation and recorded with code 3, the same
            // as after the copy loop.
            if (state != null && state.isEnabled()) {
                Logger.warn(tag, String.format("Cancelled, uri: %s, savePath: %s", uri, savePath));
                result.setCode(3);
                return;
            }

            long contentLength, totalLength;
            File saveFile = new File(savePath);
            File parentFile = saveFile.getParentFile();
            if(parentFile.exists() && !parentFile.isDirectory()) {
                Logger.warn(tag, String.format(
                        "same name file existed should be dir error, uri: %s, path: %s", uri, parentFile.getPath()));
                result.setCode(0);
                return;
            }

            if (!parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    Logger.warn(tag, String.format(
                        "mkdirs error, uri: %s, path: %s", uri, parentFile.getPath()));
                    result.setCode(-5);
                    return;
                }
            }

            if (!saveFile.exists() && !saveFile.createNewFile()) {
                Logger.warn(tag, String.format(
                    "createNewFile error, uri: %s, path: %s", uri, saveFile.getPath()));
                result.setCode(-5);
                return;
            }

            boolean append = false;
            totalLength = 0;
            contentLength = result.getResponse().getEntity().getContentLength();
            // Without a usable Content-Length, the request's offset serves as the expected total.
            if (contentLength < 1) {
                contentLength = request.getOffset();
            }

            if (status == HttpStatus.SC_PARTIAL_CONTENT) {
                // 断点续传，追加到已有文件
                totalLength = saveFile.length();
                // 未返回长度时，contentLength 是请求给出的文件总长，不再加上已有的长度
                if (result.getResponse().getEntity().getContentLength() > 0) {
                    // Example: 400 bytes already on disk and a 206 body of 600 bytes give
                    // contentLength 1000, so progress starts at 400 of 1000.
                    contentLength += totalLength;
                }
                Logger.info(tag, String.format("Append file: %s, uri: %s", savePath, uri));
                ProgressListener listener = request.getListener();
                if (listener != null && (state == null || !state.isEnabled())) {
                    listener.onProgress(totalLength, 0, contentLength);
                }
                append = true;
            }

            oStream = new FileOutputStream(saveFile, append);

            // Copies in 6 KB chunks. Cancellation is checked before each write, and progress
            // reports the running total, this chunk's size and the expected total.
            byte[] buffer = new byte[6 * 1024];
            int size;
            while ((size = iStream.read(buffer)) >= 0) {
                if(state != null && state.isEnabled()) {
                    break;
                }
                oStream.write(buffer, 0, size);
                totalLength += size;
                ProgressListener listener = request.getListener();
                if (listener != null && (state == null || !state.isEnabled())) {
                    listener.onProgress(totalLength, size, contentLength);
                }
            }
            // A cancelled download leaves the partly written file in place and skips the length
            // check.
            if (state != null && state.isEnabled()) {
                Logger.warn(tag, String.format("Cancelled, uri: %s, savePath: %s", uri, savePath));
                result.setCode(3);
                return;
            }
            oStream.flush();

            // A positive expected total must match the bytes counted, existing bytes included for
            // a 206. For example, expecting 1000 but counting 900 gives code -5, while a total of
            // 0 or less skips the check and gives code 2.
            if ((contentLength > 0) && (contentLength != totalLength)) {
                Logger.warn(tag, String.format(
                    "R-len is not equals to C-Len, R-len: %d, C-len: %d, uri: %s", totalLength, contentLength, uri));
                result.setCode(-5);
            } else {
                Logger.info("DownloadResponseListener", String.format("%s wrote OK.", uri));
                result.setCode(2);
            }
        } catch (RuntimeException e) {
            ResultLogger.logError(tag, e, result);
            result.setCode(0);
        } catch (IOException e) {
            ResultLogger.logError(tag, e, result);
            result.setCode(-5);
        } finally {
            NetworkUtils.closeQuietly(oStream);
            NetworkUtils.closeQuietly(iStream);
        }
    }

}
