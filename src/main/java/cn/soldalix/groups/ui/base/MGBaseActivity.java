/*
 * Base activity that will not stay open without a login token and that closes when the session
 * ends. In onCreate a blank token opens the login screen, broadcasts the local finish action and
 * finishes. Otherwise it registers a FinishReceiver for that action and a KickOutReceiver with
 * MGApp. A kick-out intent is posted through mHandler as message 1, and handleKickOut opens login
 * and broadcasts finish, which closes every activity whose FinishReceiver is registered. The
 * lifecycle methods keep mStarted and mResumed current and report each transition to MGApp.
 */
package cn.soldalix.groups.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.IntentListener;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;

import java.lang.ref.WeakReference;

@SuppressLint("Registered")
public class MGBaseActivity extends ToastActivity {

    /**
     * The broadcast closes base activities that are already open. The caller must still finish
     * itself, because a logged-out activity never registers its own FinishReceiver.
     */
    static void startLoginScreen(Context context) {
        Intent intent = MGApp.getInstance().getLoginIntent(context);
        context.startActivity(intent);

        sendFinishBroadcast(context);
    }

    public static boolean isLoggedOut() {
        UserInfo loginInfo = UserInfo.getInstance();
        String xmMessageToken = loginInfo.getToken();
        return StringUtils.isBlank(xmMessageToken);
    }

    /**
     * LocalBroadcastManager keeps the broadcast inside this process and delivers it asynchronously
     * on the main thread, so receivers finish after this call returns.
     */
    public static void sendFinishBroadcast(Context context) {
        Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.FINISH_ACTIVITIES");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    private KickOutReceiver mKickOutReceiver;
    private MGBaseActivity.FinishReceiver mFinishReceiver;
    private boolean mStarted;
    private boolean mResumed;

    /**
     * The field initializer binds it to the Looper of the thread that constructs the activity, so
     * kick-out handling runs there.
     */
    private final MessageHandler mHandler = new MessageHandler(this);

    final void handleKickOut(Message message) {
        switch (message.what) {
            case 1:
                Intent intent = (Intent) message.obj;
                String action = intent.getAction();
                // Skipped when the activity is already finishing, so a kick-out that arrives
                // during shutdown does not open the login screen again from here.
                if ("cn.jalrovo.gz.yuyan.action.KICK_OUT".equals(action) && !isFinishing()) {
                    Intent loginIntent = MGApp.getInstance().getLoginIntent(this);
                    startActivity(loginIntent);

                    // The broadcast also reaches this activity's own FinishReceiver, which
                    // onCreate registers on the same branch as the kick-out listener.
                    sendFinishBroadcast(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Static, so it holds no implicit outer reference; the activity is passed in explicitly.
     */
    private static final class MessageHandler extends Handler {

        private MGBaseActivity activity;

        public MessageHandler(MGBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void handleMessage(Message message) {
            activity.handleKickOut(message);
        }
    }

    public final boolean isStarted() {
        return mStarted;
    }

    public final boolean isActivityResumed() {
        return mResumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MGApp app = MGApp.getInstance();
        app.ensureServiceBound();

        boolean loggedOut = isLoggedOut();
        if (loggedOut) {
            startLoginScreen(this);
            finish();
        } else {
            mFinishReceiver = new FinishReceiver(this);
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(mFinishReceiver, new IntentFilter("cn.jalrovo.gz.yuyan.action.FINISH_ACTIVITIES"));

            if (mKickOutReceiver == null) {
                mKickOutReceiver = new KickOutReceiver(mHandler);
            }
            MGApp.addIntentListener(mKickOutReceiver, "cn.jalrovo.gz.yuyan.action.KICK_OUT");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are null when onCreate took the logged-out branch, so each one is
        // released only if it was registered.
        if (mKickOutReceiver != null) {
            MGApp.removeIntentListeners(mKickOutReceiver);
            mKickOutReceiver = null;
        }

        if (mFinishReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFinishReceiver);
            mFinishReceiver = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        MGApp.onQuit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        MGApp.notifyActivityChanged(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
        MGApp.setCurrentActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStarted = false;
        MGApp.onLaunch();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        MGApp.getInstance().onCleared();
    }

    /**
     * Turns each kick-out intent into message 1, the only what value handleKickOut acts on.
     */
    private static final class KickOutReceiver extends IntentListener {

        private Handler handler;

        public KickOutReceiver(Handler h) {
            handler = h;
        }

        @Override
        protected final void onIntentReceived(Intent intent) {
            handler.obtainMessage(1, intent).sendToTarget();
        }
    }

    static final class FinishReceiver extends BroadcastReceiver {

        /**
         * Weak, so a registered receiver does not keep a destroyed activity reachable; once the
         * activity is collected, the broadcast is ignored.
         */
        private WeakReference<Activity> activityRef;

        public FinishReceiver(Activity host) {
            activityRef = new WeakReference<Activity>(host);
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            Activity host = activityRef.get();
            if (host != null) {
                host.finish();
            }
        }
    }
}
