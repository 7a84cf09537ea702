/*
 * Runs in the background, owns the MQTT connection and message syncing, and lets clients drive
 * them through a binder while pushing results back to one registered ServiceCallback. Each start
 * command runs startConnectionIfNeeded on a new thread, and that method starts
 * EstablishConnectionThread at most once per logged-in user. The connectedUserId field is shared
 * by startConnectionIfNeeded, logout() and LogoutReceiver, and all three change it while holding
 * the service's monitor. logout() waits on a lock condition that onLogout signals, so the lock and
 * every other field must be set up by onCreate before any binder call or broadcast arrives.
 */
package cn.soldalix.groups.logic.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.ServiceCallback;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.MessageNotifier;
import cn.soldalix.groups.logic.MessageSyncManager;
import cn.soldalix.groups.logic.MqttMessageDispatcher;
import cn.soldalix.groups.logic.ResendManager;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.util.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CoreService extends Service implements MqttManager.LogoutListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that same service, so
     * the static getter below returns null whenever no created service is alive.
     */
    private static CoreService instance;
    private CallbackInvoker callbackInvoker;
    /**
     * Built at construction time, before onCreate, but its calls reach fields that only onCreate
     * sets.
     */
    private final CoreBinder binder = new CoreBinder(this);
    /**
     * Package-private so EstablishConnectionThread can call connect on it directly.
     */
    MqttManager mqttManager;
    private MqttMessageDispatcher config;
    private MessageSyncManager pushManager;
    private Lock lock;
    private Condition condition;
    private LogoutReceiver logoutReceiver;
    private ConnectivityReceiver connectivityReceiver;

    public static CallbackInvoker getCallbackInvoker() {
        return instance != null ? instance.callbackInvoker : null;
    }

    /**
     * synchronized so that start commands arriving on separate threads run this check and restore
     * one at a time. Returns early while the MQTT connection is up, or once a connection was started
     * for the logged-in user (MqttManager reconnects by itself from then on). Otherwise it connects
     * when a user is logged in: the one already loaded in this process (the service shares the
     * process with the screens, so a login made there is seen here) or the stored one it could
     * restore.
     */
    final synchronized void startConnectionIfNeeded() {
        String userId = UserInfo.getInstance().getUserId();
        // Example: connectedUserId is "u1", the loaded user is "u1" and the link has dropped; the
        // method still returns, because reconnecting is left to MqttManager. After a logout clears
        // connectedUserId, the same user gets a fresh connect.
        if (mqttManager.isConnected() || (userId != null && userId.equals(connectedUserId))) {
            return;
        }
        // Because of the short-circuit, restoreLoginInfo runs only when no account name is loaded
        // in memory.
        if (UserInfo.getInstance().getAccountName() != null || UserManager.restoreLoginInfo(this)) {
            // Recorded before the thread starts, so a second start command waiting on this monitor
            // sees it and returns instead of launching another connect.
            connectedUserId = UserInfo.getInstance().getUserId();
            new EstablishConnectionThread(this).start();
        }
    }

    /** The user whose connection this service started; null after a logout. */
    private String connectedUserId;

    /**
     * Called by MqttManager as its LogoutListener; signalAll wakes a logout() call that is parked
     * in await.
     */
    @Override
    public final void onLogout() {
        try {
            this.lock.lock();
            this.condition.signalAll();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Blocks the caller, including a remote binder caller, for up to 2.5 s while the logout is
     * sent. It then clears user info and the stored login, and shuts MQTT down. It returns true whether the wait was
     * signalled, timed out or was interrupted.
     */
    public final boolean logout() {
        Logger.debug("CoreServiceEvent", "logout");
        releasePushManager();
        // The wait happens only when mqttManager.logout() returns true; on false the local cleanup
        // below runs at once.
        if (this.mqttManager.logout()) {
            try {
                this.lock.lock();
                Logger.debug("CoreServiceEvent", "sendUserLogout lock");
                // Ends on onLogout or after 2500 ms, whichever comes first. A signal sent
                // before this await starts is not remembered, so in that case the full 2500 ms
                // passes.
                this.condition.await(2500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException localInterruptedException) {
            } finally {
                this.lock.unlock();
                Logger.debug("CoreServiceEvent", "sendUserLogout unlock");
            }
        }
        // Local cleanup runs in every case, even if the server never confirmed the logout.
        UserManager.logout(this);
        if (this.mqttManager != null) {
            this.mqttManager.shutdown(false);
        }
        // Uses the same monitor as startConnectionIfNeeded, so a check that is in progress
        // finishes before the reset takes effect.
        synchronized (this) {
            connectedUserId = null;
        }
        return true;
    }

    /**
     * Only tests the instance field for null, which holds once onCreate has run, and then calls
     * the static MessageSyncManager.warmUp.
     */
    public final void releasePushManager() {
        if (this.pushManager != null) {
            MessageSyncManager.warmUp();
        }
    }

    /**
     * Like the other push methods, it needs pushManager from onCreate and passes its arguments
     * straight through.
     */
    public final long getPushValue(long key) {
        return pushManager.getMappedId(key);
    }

    public final void sendPushRecord(long id, String content, String ext1, String ext2, String ext3s, String ext3p) {
        pushManager.submitSend(id, content, ext1, ext2, ext3s, ext3p);
    }

    /**
     * Writes the invoker's private field directly, which is allowed because CallbackInvoker is
     * nested in this class.
     */
    public final void setCallbackComponent(ComponentName componentName) {
        callbackInvoker.componentName = componentName;
    }

    protected final void registerCallback(ServiceCallback callback) {
        Logger.debug("CoreServiceEvent", "registerCallback()");
        this.callbackInvoker.setCallback(callback);
    }

    protected final void unregisterCallback() {
        Logger.debug("CoreServiceEvent", "unregisterCallback()");
        this.callbackInvoker.clearCallback();
    }

    public final void sendPushTopic(String topic) {
        pushManager.syncReaded(topic);
    }

    public final void sendPushMessage(String topic, String content, String ext1, String ext2) {
        pushManager.sendOrQueue(topic, content, ext1, ext2);
    }

    public final void reconnectMqtt() {
        if (mqttManager != null) {
            mqttManager.reconnectAsync();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Logger.init();
        Logger.initOutput();
        Logger.initLevel();

        Logger.debug("CoreServiceEvent", "onCreate()");

        // Built first because MqttManager and the sync manager both take this invoker as their
        // listener.
        callbackInvoker = new CallbackInvoker(getApplicationContext(), this);
        MessageNotifier.getInstance(getApplicationContext()).registerDeleteReceiver();
        config = new MqttMessageDispatcher(getApplicationContext());
        mqttManager = new MqttManager(getApplicationContext(), this, config, callbackInvoker);
        // A process-wide singleton, rewired here to this service's MqttManager and invoker on each
        // onCreate.
        pushManager = MessageSyncManager.getInstance(getApplicationContext());
        pushManager.setMqttManager(mqttManager);
        pushManager.setListener(callbackInvoker);
        // The lock and condition must exist before logout() or onLogout can run.
        lock = new ReentrantLock();
        condition = lock.newCondition();
        logoutReceiver = new LogoutReceiver();
        // A local broadcast, so only senders in this process can trigger LogoutReceiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(logoutReceiver, new IntentFilter("cn.jalrovo.gz.yuyan.action.MQTT_READY_TO_LOGOUT"));
        connectivityReceiver = new ConnectivityReceiver();
        // A system broadcast registered on the service context; onDestroy must unregister it to
        // avoid leaking the receiver.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        Logger.debug("CoreServiceEvent", "onCreate() finished.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer service instance may already have replaced the static field, so it is cleared
        // only if it still points here.
        if (instance == this) {
            instance = null;
        }

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (mqttManager != null) {
            mqttManager.release();
        }
        if (logoutReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(logoutReceiver);
            logoutReceiver = null;
        }

        MessageNotifier.getInstance(getApplicationContext()).unregisterDeleteReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Connection work moves off the main thread because startConnectionIfNeeded may block on
        // the service monitor or restore stored login data. START_STICKY asks the system to
        // restart the service after it is killed, in which case the intent may be null; the task
        // keeps the intent but never reads it.
        final StartConnectionTask task = new StartConnectionTask(this, intent, startId);
        Thread thread = new Thread(task, "MQTTservice");
        thread.start();
        return START_STICKY;
    }


    /**
     * Forwards each binder call to the service. The weak reference keeps the binder from holding
     * the service alive; get() returns null once the service has been collected.
     */
    private static final class CoreBinder extends ICoreService.Stub {
        private WeakReference<CoreService> serviceRef;

        public CoreBinder(CoreService s) {
            super();
            serviceRef = new WeakReference<>(s);
        }

        private CoreService getService() {
            return serviceRef.get();
        }

        @Override
        public final long getPushValue(long v) {
            return getService().getPushValue(v);
        }

        @Override
        public final void sendPushRecord(long id, String content, String ext1, String ext2, String ext3s, String ext3p) {
            getService().sendPushRecord(id, content, ext1, ext2, ext3s, ext3p);
        }

        @Override
        public final void setCallbackComponent(ComponentName component) {
            getService().setCallbackComponent(component);
        }

        @Override
        public final void registerCallback(ServiceCallback callback) {
            getService().registerCallback(callback);
        }

        @Override
        public final void unregisterCallback(ServiceCallback callback) {
            // The passed callback is not used; the service side keeps one callback slot and is not
            // told which one to drop.
            getService().unregisterCallback();
        }

        @Override
        public final void sendPushTopic(String topic) {
            getService().sendPushTopic(topic);
        }

        @Override
        public final void sendPushMessage(String topic, String content, String ext1, String ext2) {
            getService().sendPushMessage(topic, content, ext1, ext2);
        }

        @Override
        public final void reconnectMqtt() {
            getService().reconnectMqtt();
        }

        @Override
        public final boolean logout() {
            return getService().logout();
        }
    }

    /**
     * On each connectivity change it asks ResendManager to schedule a resend; it does not inspect
     * the intent.
     */
    private final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            ResendManager.getInstance(getApplicationContext()).scheduleResend();
        }
    }

    private final class LogoutReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A null intent is tolerated and treated as an action that does not match.
            String action = intent != null ? intent.getAction() : null;
            if ("cn.jalrovo.gz.yuyan.action.MQTT_READY_TO_LOGOUT".equals(action)) {
                releasePushManager();
                // Kicked out: the next login connects again, even as the same user.
                synchronized (CoreService.this) {
                    connectedUserId = null;
                }
            }
        }
    }

    /**
     * Holds a single ServiceCallback, usually a remote one. Each notify method calls it only when
     * it is set, ignores DeadObjectException silently because the client process is gone, and logs
     * other RemoteExceptions.
     */
    public static final class CallbackInvoker {
        private Context context;
        private ComponentName componentName;
        private ServiceCallback callback;
        private CoreService service;

        private CallbackInvoker(Context context, CoreService service) {
            this.context = context;
            this.service = service;
        }

        // Currently a no-op: the registered callback is kept.
        protected final synchronized void clearCallback() {
        }

        protected final synchronized void setCallback(ServiceCallback callback) {
            this.callback = callback;
        }

        /**
         * Unlike dispatchCallback and setCallback, this method is not synchronized, so it can run
         * while another thread is replacing the callback.
         */
        public final void notifyProgressChanged(String id, long maxSize, long currentSize, long position) {
            if (callback != null) {
                try {
                    callback.onProgressChanged(id, maxSize, currentSize, position);
                } catch (DeadObjectException localDeadObjectException) {
                } catch (RemoteException localRemoteException) {
                    Logger.error("ServiceCallbackInvoker", "notifyProgressChanged error.", localRemoteException);
                }
            }
        }

        /**
         * @param intent
         * @return false only if the callback failed because the transaction was too large.
         */
        public final synchronized boolean dispatchCallback(Intent intent) {
            // A missing action is a precondition failure and throws, even when no callback is
            // registered.
            String action = intent.getAction();
            if (action == null) {
                throw new RuntimeException("ServiceCallbackInvoker.callback but action is null.");
            }

            boolean result = true;
            if (callback != null) {
                try {
                    callback.onCallback(intent);
                } catch (DeadObjectException localDeadObjectException) {
                } catch (RemoteException localRemoteException) {
                    Logger.error("ServiceCallbackInvoker", "Callback error.", localRemoteException);
                    // TransactionTooLargeException only exists from API 15, hence the version
                    // check. DeadObjectException is caught before this branch, so a dead client
                    // still yields true.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && ((localRemoteException instanceof TransactionTooLargeException))) {
                        result = false;
                    }
                }
            }
            return result;
        }

        /**
         * Returns 0 when no callback is registered or the remote call fails, so callers cannot
         * tell those cases from a real status of 0.
         */
        public final int getCallbackStatus() {
            int i = 0;
            if (callback != null) {
                try {
                    i = callback.getStatus();
                } catch (RemoteException localRemoteException) {
                }
            }
            return i;
        }
    }
}
