/*
 * Finishes a logout on the thread that owns the handler. onDone posts this object to that handler,
 * and run then starts the login screen from context, sends the finish broadcast through
 * appContext, and calls the listener last, if there is one.
 */
package cn.soldalix.groups.util;

import android.content.Context;
import android.os.Handler;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.ui.base.MGBaseActivity;

/**
 * Utility.logout 的完成回调：在调用者的线程上打开登录页、关闭其它界面，再通知调用者。
 */
final class LogoutCallback implements Utility.Callback, Runnable {

    private final Handler handler;
    private final Context appContext;
    private final Context context;
    private final Utility.Callback listener;

    LogoutCallback(Handler handler, Context appContext, Context context, Utility.Callback listener) {
        this.handler = handler;
        this.appContext = appContext;
        this.context = context;
        this.listener = listener;
    }

    /**
     * 在退出线程上调用，转到 handler 所在的线程。
     */
    @Override
    public void onDone() {
        handler.post(this);
    }

    @Override
    public void run() {
        // The login screen starts before the finish broadcast goes out.
        context.startActivity(MGApp.getLoginIntent(context));
        MGBaseActivity.sendFinishBroadcast(appContext);
        if (listener != null) {
            listener.onDone();
        }
    }
}
