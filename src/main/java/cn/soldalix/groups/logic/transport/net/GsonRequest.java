/*
 * Volley request that sends an optional JSON body with token and client headers and parses the
 * reply with the shared Gson into resultType on a Volley network thread. Success and failure both
 * reach one listener as a TransportResponse that carries the caller's ResponseHeader.
 * parseNetworkResponse produces the typed result or a ParseError. Volley then calls
 * deliverResponse or deliverError, and both lead into deliver.
 */
package cn.soldalix.groups.logic.transport.net;

import android.content.Context;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.GsonProvider;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用自己的 Volley 请求（不是 Volley 的类）：请求体为 JSON，应答用 GsonProvider 的 Gson
 * 解析成结果类，连同请求头或错误一起包成 TransportResponse 交给监听器。
 */
public class GsonRequest<T> extends Request<T> {

    private static final String CHARSET = "UTF-8";

    private final String body;

    private final ResponseHeader header;

    private final TransportResponse.ResponseListener listener;

    private final Class<T> resultType;

    /**
     * @param context    上下文
     * @param method     0: GET, 1: POST
     * @param url        地址
     * @param body       JSON 请求体，可为 null
     * @param header     请求头，随应答返回
     * @param listener   应答监听器，可为 null
     * @param resultType 应答解析成的类
     */
    public GsonRequest(Context context, int method, String url, String body, ResponseHeader header,
                       TransportResponse.ResponseListener listener, Class<T> resultType) {
        // No Volley error listener is given; errors reach the listener only because deliverError
        // is overridden below.
        super(method, url, null);
        this.body = body;
        this.header = header;
        this.listener = listener;
        this.resultType = resultType;
    }

    /**
     * 请求的 HTTP 头：登录后带上 tokenId 和 ClientId
     */
    public Map<String, String> buildHeaders() {
        // Built anew on each call, so a token set after the request was created is still sent.
        // With neither value set, the map is empty.
        Map<String, String> headers = new HashMap<String, String>();
        UserInfo userInfo = UserInfo.getInstance();
        String token = userInfo.getToken();
        if (token != null) {
            headers.put("tokenId", token);
        }
        String clientId = userInfo.getUserAgent();
        if (clientId != null) {
            headers.put("ClientId", clientId);
        }
        return headers;
    }

    @Override
    public final Map<String, String> getHeaders() {
        return buildHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + CHARSET;
    }

    @Override
    public byte[] getBody() {
        // A null body means no request body is sent, as for a GET.
        if (body == null) {
            return null;
        }
        try {
            return body.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header and falls back to UTF-8. Any failure,
            // including malformed JSON, becomes a ParseError, which Volley passes to deliverError.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, CHARSET));
            T result = GsonProvider.getGson().fromJson(json, resultType);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T result) {
        deliver(result, null);
    }

    @Override
    public void deliverError(VolleyError error) {
        deliver(null, error);
    }

    /**
     * The same ResponseHeader goes back with every response, so one listener can tell requests
     * apart by header type and extra. On success error is null, and on failure data is null. With
     * no listener the response is dropped.
     */
    private void deliver(T result, VolleyError error) {
        if (listener != null) {
            TransportResponse response = new TransportResponse();
            response.setHeader(header);
            response.setData(result);
            response.setError(error);
            listener.onResponse(response);
        }
    }
}
