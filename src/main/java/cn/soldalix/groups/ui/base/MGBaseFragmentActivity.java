/*
 * Fragment-activity counterpart of MGBaseActivity, with the same kick-out handling, FinishReceiver
 * and lifecycle reporting to MGApp, and reusing its static login and finish helpers. Subclasses
 * can change the login gate and the finish registration through isLoginRequired and
 * shouldCheckLogin. For example, a subclass that returns true from isLoginRequired skips the token
 * check and, by default, registers no FinishReceiver. The finish broadcast then leaves that
 * activity open, while a kick-out still starts the login screen.
 */
package cn.soldalix.groups.ui.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.IntentListener;
import cn.soldalix.groups.MGApp;

@SuppressLint("Registered")
public class MGBaseFragmentActivity extends ToastFragmentActivity {
    private KickOutReceiver mKickOutReceiver;
    private MGBaseActivity.FinishReceiver mFinishReceiver;
    private boolean mStarted;
    private boolean mResumed;

    /**
     * Bound by the field initializer to the constructing thread's Looper, like its MGBaseActivity
     * twin.
     */
    private final MessageHandler mHandler = new MessageHandler(this);

    /**
     * Nothing here finishes the activity directly, so it closes only if its FinishReceiver was
     * registered.
     */
    final void handleKickOut(Message message) {
        switch (message.what) {
            case 1:
                Intent intent = (Intent) message.obj;
                String action = intent.getAction();
                if ("cn.jalrovo.gz.yuyan.action.KICK_OUT".equals(action) && !isFinishing()) {
                    Intent loginIntent = MGApp.getInstance().getLoginIntent(this);
                    startActivity(loginIntent);

                    MGBaseActivity.sendFinishBroadcast(this);
                }
                break;
            default:
                break;
        }
    }

    private static final class MessageHandler extends Handler {

        private MGBaseFragmentActivity activity;

        public MessageHandler(MGBaseFragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void handleMessage(Message message) {
            activity.handleKickOut(message);
        }
    }

    /**
     * The default of false lets the logged-out check in onCreate run; returning true skips that
     * check.
     */
    protected boolean isLoginRequired() {
        return false;
    }

    /**
     * Controls only the FinishReceiver registration in onCreate. By default it is the inverse of
     * isLoginRequired. Overriding it alone can make the two disagree.
     */
    protected boolean shouldCheckLogin() {
        return !isLoginRequired();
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

        // With the defaults both conditions reduce to isLoggedOut: a blank token redirects and
        // finishes, and any other token goes on to register receivers.
        if (!isLoginRequired() && MGBaseActivity.isLoggedOut()) {
            MGBaseActivity.startLoginScreen(this);
            finish();
        } else {
            if (shouldCheckLogin()) {
                mFinishReceiver = new MGBaseActivity.FinishReceiver(this);
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .registerReceiver(mFinishReceiver, new IntentFilter("cn.jalrovo.gz.yuyan.action.FINISH_ACTIVITIES"));
            }

            if (mKickOutReceiver == null) {
                mKickOutReceiver = new KickOutReceiver(mHandler);
            }
            MGApp.addIntentListener(mKickOutReceiver, "cn.jalrovo.gz.yuyan.action.KICK_OUT");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null checks cover the redirected path and the case where shouldCheckLogin left
        // mFinishReceiver unregistered.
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
     * Posts message 1 so the kick-out is handled on mHandler's thread.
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
}
