/*
 * Chains two listeners for one response; either listener may be null.
 */
package cn.soldalix.groups.logic.transport.net.base;

/**
 * 应答先交给业务层（保存、缓存），再交给调用者的监听器（可为 null）。
 */
public class ResponseDispatcher implements TransportResponse.ResponseListener {

    private final TransportResponse.ResponseListener handler;

    private final TransportResponse.ResponseListener listener;

    public ResponseDispatcher(TransportResponse.ResponseListener handler, TransportResponse.ResponseListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void onResponse(TransportResponse response) {
        // The handler runs first so that any notifyDataChanged it calls has already set the result
        // code before the caller's listener reads it.
        if (handler != null) {
            handler.onResponse(response);
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
