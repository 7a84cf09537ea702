/*
 * Static logging helpers for HTTP results: a warning with status and URL for an unexpected status,
 * and an error with the exception and URL for a handling failure.
 */
package cn.soldalix.groups.logic.transport.net;

import cn.rallatra.android.framework.http.HttpResult;
import cn.rallatra.android.framework.http.RequestInfo;
import cn.soldalix.groups.util.Logger;

/**
 * 记录 HTTP 结果与处理错误的日志。
 */
final class ResultLogger {

    private ResultLogger() {
    }

    private static String urlOf(HttpResult result) {
        // The URL is logged as null when the result has no request info.
        RequestInfo info = result.getRequestInfo();
        return info != null ? info.getUrl() : null;
    }

    static void logResult(String tag, HttpResult result) {
        Logger.warn(tag, String.format("Status: %d, uri: %s", result.getStatusCode(), urlOf(result)));
    }

    static void logError(String tag, Exception e, HttpResult result) {
        Logger.error(tag, String.format("Handle result error, uri: %s", urlOf(result)), e);
    }
}
