/*
 * Runs one HTTP request on a new client. It builds the request from RequestInfo, lets
 * HttpConnector prepare it, adds the session's tokenId and ClientId headers, and hands execution
 * and the result callback to HttpConnector. Runtime failures are recorded as a code on the
 * returned HttpResult instead of being thrown.
 */
package cn.soldalix.groups.logic.transport.net;

import cn.rallatra.android.framework.http.HttpConnector;
import cn.rallatra.android.framework.http.HttpResult;
import cn.rallatra.android.framework.http.RequestInfo;
import cn.rallatra.android.framework.http.ResultCallback;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.util.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 请求发送器
 * 
 */
public final class RequestSender {

    /**
     * 执行请求
     * 
     * @param info 请求信息
     * @param handler 结果处理器
     * @return 请求结果
     */
    public static HttpResult execute(RequestInfo info, ResultCallback handler) {
        return execute(HttpConnector.createClient(), info, handler);
    }

    /**
     * 执行请求
     *
     * @param connection 链接
     * @param info 请求信息
     * @param handler 结果处理器
     * @return 请求结果
     */
    private static HttpResult execute(HttpClient connection, RequestInfo info, ResultCallback handler) {
        // The id tags every log line for this request so they can be matched up.
        Integer id = HttpConnector.nextRequestId();
        HttpResult result = new HttpResult();
        try {
            String url = info.getUrl();
            String method = info.getMethod();
            Logger.info("HttpConn", String.format("%s %s(%d)", method, url, id));

            HttpUriRequest request = null;
            try {
                request = HttpConnector.createRequest(url, method);
            } catch (Exception e) {
                Logger.info("MGHttpConnector",
                        String.format("Init httpUriRequest error, URI: %s(%d)", url, id), e);
            }
            // A request that could not be created, whether by exception or null return, ends with
            // code -2 and is never sent.
            if (request == null) {
                result.setCode(-2);
            } else {
                HttpConnector.prepareRequest(info, request);

                UserInfo userInfo = UserInfo.getInstance();
                String tokenId = userInfo.getToken();
                // These headers are added after prepareRequest, and only when UserInfo holds a
                // value.
                if(tokenId != null) {
                    request.addHeader("tokenId", tokenId);
                }
                String clientId = userInfo.getUserAgent();
                if (clientId != null) {
                    request.addHeader("ClientId", clientId);
                }
                HttpConnector.executeRequest(connection, info, request, result, handler, true);
            }
        } catch (RuntimeException e) {
            Logger.info("MGHttpConnector", String.format("Connect error(%d)", id), e);
            // Any other runtime failure yields code 0, and the result object is still returned.
            result.setCode(0);
        }
        return result;
    }
}
