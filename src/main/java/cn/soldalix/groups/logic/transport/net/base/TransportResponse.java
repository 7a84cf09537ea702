/*
 * Holder passed to response listeners. GsonRequest fills in header, data and error, and a business
 * handler marks success through notifyDataChanged before later listeners see the response.
 */
package cn.soldalix.groups.logic.transport.net.base;

import com.android.volley.VolleyError;

/**
 * 网络请求的应答：请求头、解析后的数据、错误，以及业务层处理成功后置上的结果码。
 */
public class TransportResponse {

    /**
     * 应答监听器
     */
    public interface ResponseListener {
        void onResponse(TransportResponse response);
    }

    private ResponseHeader header;

    /**
     * Typed as Object; its concrete class is the resultType given to GsonRequest, so listeners
     * cast it.
     */
    private Object data;

    private VolleyError error;

    /** 业务层保存成功后为 1 */
    private int resultCode;

    public final ResponseHeader getHeader() {
        return header;
    }

    public final void setHeader(ResponseHeader header) {
        this.header = header;
    }

    public final Object getData() {
        return data;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public final VolleyError getError() {
        return error;
    }

    public final void setError(VolleyError error) {
        this.error = error;
    }

    public final int getResultCode() {
        return resultCode;
    }

    /**
     * 业务层已处理并保存了应答数据
     */
    public final void notifyDataChanged() {
        // The code stays 0 until this is called, and nothing here sets it back.
        resultCode = 1;
    }
}
