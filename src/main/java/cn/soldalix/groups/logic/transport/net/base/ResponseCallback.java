/*
 * Forwards a response to a listener that is held only weakly; once that listener has been
 * collected, the response is silently dropped.
 */
package cn.soldalix.groups.logic.transport.net.base;

import java.lang.ref.WeakReference;

/**
 * 弱引用界面上的监听器：界面已被回收时应答被丢弃，请求不会让界面一直留在内存里。
 */
public class ResponseCallback implements TransportResponse.ResponseListener {

    private final WeakReference<TransportResponse.ResponseListener> target;

    public ResponseCallback(TransportResponse.ResponseListener target) {
        // Something else must keep a strong reference to the target until the response arrives, or
        // the target may be collected first.
        this.target = new WeakReference<TransportResponse.ResponseListener>(target);
    }

    @Override
    public void onResponse(TransportResponse response) {
        TransportResponse.ResponseListener listener = target.get();
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
