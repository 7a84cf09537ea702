/*
 * Wraps an enqueued GsonRequest so callers can cancel it.
 */
package cn.soldalix.groups.util;

import cn.soldalix.groups.logic.transport.net.GsonRequest;

/**
 * 已入队请求的句柄。
 */
public final class RequestHandle {

    private final GsonRequest request;

    public RequestHandle(GsonRequest request) {
        this.request = request;
    }

    /**
     * 取消请求，其回调不再收到结果。
     */
    public void cancel() {
        // The cancel goes straight to the wrapped request.
        request.cancel();
    }
}
