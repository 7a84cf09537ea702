/*
 * A GsonRequest that adds Authorization and Date headers, taken from its setters, on top of
 * whatever headers the parent class builds.
 */
package cn.soldalix.groups.logic.transport.net;

import android.content.Context;

import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;

import java.util.HashMap;
import java.util.Map;

public final class AuthRequest extends GsonRequest {

    private String authorization;
    private String date;

    public AuthRequest(Context context, String url, ResponseHeader header, TransportResponse.ResponseListener listener, Class<?> resultType) {
        super(context, 0, url, null, header, listener, resultType);
    }

    @Override
    public Map<String, String> buildHeaders() {
        // The parent may return null, so a fresh map is made. The setters must run before headers
        // are built, or the two entries hold null.
        Map<String, String> headers = super.buildHeaders();
        if(headers == null) {
            headers = new HashMap<String, String>();
        }

        headers.put("Authorization", authorization);
        headers.put("Date", date);
        return headers;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setDate(String date) {
        this.date = date;
    }

}
