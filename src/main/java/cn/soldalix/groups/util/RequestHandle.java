package cn.soldalix.groups.util;

import com.android.volley.i;

/**
 * 已入队请求的句柄。
 */
public final class RequestHandle {

    private final i request;

    public RequestHandle(i request) {
        this.request = request;
    }

    /**
     * 取消请求，其回调不再收到结果。
     */
    public void cancel() {
        request.cancel();
    }
}
