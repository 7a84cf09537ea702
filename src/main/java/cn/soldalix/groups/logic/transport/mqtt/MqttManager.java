/*
 * Keeps one MQTT client connection alive for the current user and stores incoming messages on disk
 * before handing them on. connect() builds the client, starts a per-user cache replay thread and
 * sends the connect. Failed connects go to a ReconnectScheduler, while connectivity broadcasts and
 * the e() callback lead back into reConnect(). An alarm every 40 seconds drives ping() on its own
 * HandlerThread. Ordinary messages from a(String, byte[]) are appended to a per-user file, and the
 * CacheHandler thread reads them back in batches, passes them to the MqttMessageDispatcher and
 * advances a read offset kept in SharedPreferences. Publishes are tracked by id until a(int)
 * reports them, and the shared flags autoConnect and connecting decide whether any path may
 * reconnect.
 */
package cn.soldalix.groups.logic.transport.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageNotifier;
import cn.soldalix.groups.logic.ReconnectScheduler;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.MqttMessageDispatcher;
import cn.soldalix.groups.logic.VersionUpdateManager;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.Utility;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.a_2;
import com.ibm.mqtt.g;
import com.ibm.mqtt.j;
import com.ibm.mqtt.q;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

/**
 * MQTT 连接管理器
 * 
 */
public final class MqttManager implements Handler.Callback, g {
    /**
     * Seconds between the wake-up alarms set by scheduleAlarmPing(); each alarm leads to one
     * ping() call.
     */
    private static final int PING_SEND_INTERVAL = 40; // 秒
    /**
     * The what code for cache replay requests; connect() and a(String, byte[]) remove any queued
     * one before posting, so at most one waits.
     */
    private static final int HANDLE_CACHE = 0;
    private static final String TAG = "MqttManager";
    /**
     * Set on the thread that runs sendConnect() just before mqttClient.a(clientId), so
     * getCredentials() called on that same thread during the call returns the current pair.
     */
    protected static final ThreadLocal<Credentials> threadCredentials = new ThreadLocal<Credentials>();
    /**
     * Monitor shared by the append in a(String, byte[]) and the delete and compaction steps of
     * restoreFromFile(), so no record is appended between copying the unread tail and replacing
     * the file; only the object's identity is used.
     */
    protected static final Object cacheLock = UUID.randomUUID();
    
    /**
     * MQTT登录凭证
     */
    public final class Credentials {
        private String username;
        private String password;
        public String getUsername() {
            return username;
        }
        public void setUsername(String username) {
            this.username = username;
        }
        public String getPassword() {
            return password;
        }
        public void setPassword(String password) {
            this.password = password;
        }
    }
    
    public interface LogoutListener {
        void onLogout();
    }
    
    /**
     * 发布请求描述
     */
    public final static class PublishRequest {
        private String topic;
        private Object data;
        private PublishCallback callback;

        /**
         * 返回 发布主题
         *
         * @return 发布主题
         */
        public String getTopic() {
            return topic;
        }

        public void setCallback(PublishCallback callback) {
            this.callback = callback;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        /**
         * 返回 内容数据。外部可以传入自定义快照。
         *
         * @return 内容数据。外部可以传入自定义快照
         */
        public Object getData() {
            return data;
        }

        /**
         * 返回 回调
         *
         * @return 回调
         */
        public PublishCallback getCallback() {
            return callback;
        }
    }

    public interface PublishCallback {
        /**
         * 完成发布通知
         *
         * @param request 请求结构
         */
        void onPublishComplete(PublishRequest request);
    }
    
    private Context context;
    private String clientId;
    /**
     * Replaced on each connect() and set to null by shutdown() or by a failed creation; readers
     * copy or null-check it before use.
     */
    private a_2 mqttClient;
    /**
     * 是否自动重连
     */
    private boolean autoConnect;
    /**
     * True only while a connect attempt runs; reConnect(), reconnectIfNeeded() and ping() return
     * early while it is set, and getConnectionState() reports 1 from it.
     */
    private boolean connecting = false;
    private Credentials credentials;
    /**
     * Created lazily by the first failed connect while a network is available; stopReconnect()
     * cancels it whenever a reconnect starts or succeeds.
     */
    private ReconnectScheduler reconnectManager;
    private NetworkChangeReceiver networkReceiver;
    private HandlerThread pingThread;
    private HandlerThread cacheThread;
    private int versionCode;
    /**
     * User whose cache is replayed. CacheHandler ends its loop as soon as this differs from the
     * user id in its message, and saveToFile() names the file after it.
     */
    private String currentUserId;
    private CacheHandler cacheHandler;
    private Handler pingHandler;

    private CoreService.CallbackInvoker kickOutDispatcher;

    /**
     * Publish requests keyed by message id; cleared on connect() and on disconnect cleanup, so ids
     * from an earlier session are no longer matched.
     */
    private SparseArray<PublishRequest> pendingPublishes;
    private PingSender pingSender;

    private final LogoutListener logoutListener;

    private MqttMessageDispatcher cacheStore;

    private JsonParser jsonParser;

    /**
     * Create instance
     * 
     * @param context 上下文
     */
    public MqttManager(Context context, LogoutListener logoutListener,
                       MqttMessageDispatcher cacheStore, CoreService.CallbackInvoker kickOutDispatcher) {
        this.context = context;

		// versionCode stays 0 if the package lookup fails; it is only used in the connect log
		// line.
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
		}
		
        // Registered for the whole life of the manager; release() is the only place it is
        // unregistered.
        pingSender = new PingSender();
        context.registerReceiver(pingSender, new IntentFilter("cn.jalrovo.gz.yuyan.action.MQTT_PING"));

        this.logoutListener = logoutListener;
        this.cacheStore = cacheStore;
        jsonParser = new JsonParser();
        this.kickOutDispatcher = kickOutDispatcher;
    }
    
    final class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * @see BroadcastReceiver#onReceive(Context, Intent)
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A partial wake lock keeps the CPU awake until the decision below is made and is
            // released at the end of onReceive.
            PowerManager powerManager = (PowerManager) MqttManager.this.
                    context.getSystemService(Context.POWER_SERVICE);
            WakeLock wookeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
            wookeLock.acquire();

            boolean isNetworkAvailable = isNetworkAvailable();
            Logger.d("MqttEvent", String.format("network changed. %s %s %s %s", isNetworkAvailable, 
                    mqttClient != null, 
                    (mqttClient != null && mqttClient.b()), 
                    autoConnect));
            // With no network, or a client whose b() is already true, only the status broadcast is
            // sent. An MqttKeepAliveThread is started only when a client exists, its b() is false
            // and autoConnect is set.
            if (!isNetworkAvailable ||
                    (mqttClient != null && mqttClient.b())) {
                broadcastAction(ACTION_MQTT_CONNECT_STATUS_CHANGED);
            } else if (mqttClient != null && !mqttClient.b() && autoConnect) {
                MqttKeepAliveThread aliveThread = new MqttKeepAliveThread(NetworkChangeReceiver.this);
                aliveThread.start();
            }
            wookeLock.release();
        }

        /**
         * Lets the MqttKeepAliveThread reach the manager's synchronized reConnect() through this
         * receiver.
         */
        final void reConnect() {
            MqttManager.this.reConnect();
        }
    }
    
    /**
     * Receives the alarm broadcast from scheduleAlarmPing() and moves the work to the ping thread;
     * removing queued what-0 messages first merges several alarms into one ping.
     */
    public class PingSender extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mqttClient != null && pingHandler != null) {
                pingHandler.removeMessages(0);
                pingHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Replays cached messages on the MQTT-Cache thread. stop() ends the loop after the current
     * batch and is called on a user change or on disconnect cleanup.
     */
    private final class CacheHandler extends Handler {

        private boolean stopped;

        public CacheHandler(Looper looper) {
            super(looper);
        }

        public final void stop() {
            stopped = true;
        }

        @Override
        public final void handleMessage(Message msg) {
            // 尝试从文件中读取上次的缓存并分发
            String userId = (String) msg.obj;
            try {
                // Keeps reading while restoreFromFile() returns true, that is, while a batch was
                // dispatched. It ends when the file is exhausted, missing or unreadable, when
                // stop() was called, or when connect() switched to another user.
                while (!stopped && StringUtils.equalsNullSafe(userId, currentUserId)) {
                    if (!restoreFromFile(userId)) {
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception is rethrown unchecked, so it propagates out of handleMessage on
                // the cache thread.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * MQTT连接状态变更广播消息
     */
    private static final String ACTION_MQTT_CONNECT_STATUS_CHANGED = "cn.jalrovo.gz.yuyan.action.MQTT_CONNECT_STATUS_CHANGED";
    
    /**
     * 建立MQTT连接
     * 
     * @return 连接结果。 = 100 成功。 = -1 创建客户端失败。 = -2 网络不可用。 = -3 连接失败。
     */
    public final synchronized int connect(String mqttUri, String clientId, String username, String password, String userId) {
    	
        Logger.d("MqttEvent", String.format("connect[%s]", mqttUri));

        // On a user change the old replay thread is stopped and quit, so it cannot keep
        // dispatching the previous user's cache; a new thread is created further down.
        boolean userIdChanged = !StringUtils.equalsNullSafe(userId, currentUserId);
        if (userIdChanged) {
            if (null != cacheHandler) {
                cacheHandler.stop();
            }
            if (null != cacheThread) {
                cacheThread.quit();
                cacheThread = null;
            }
        }
        // Ids from any earlier session are forgotten, so their completion callbacks no longer
        // fire.
        if (pendingPublishes != null) {
            pendingPublishes.clear();
        }

        this.clientId = clientId;
        currentUserId = userId;

        credentials = new Credentials();
        credentials.setUsername(username);
        credentials.setPassword(password);
        
        // 确保只创建一次
        if (networkReceiver == null) {
            // Registered only once across connect() calls; release() unregisters it and nulls the
            // field, so a later connect() registers it again.
            networkReceiver = new NetworkChangeReceiver();
            context.registerReceiver(networkReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }
        
        // 创建MQTT客户端
        try {
            // A new client is built on every connect() with EmptyPersistence, and this object,
            // which implements g, is passed to it.
            mqttClient = j.a(mqttUri, new EmptyPersistence());
            mqttClient.a(this);
        } catch (MqttException e) {
            Logger.e(TAG, "createMqttClient error.", e);
            Logger.e("MqttEvent", "createMqttClient error.", e);
            // A creation failure leaves mqttClient null, so the reconnect paths return early until
            // the next connect().
            mqttClient = null;
            return -1;
        }

        // The thread survives across connects for the same user; it is recreated only after a user
        // change or disconnect cleanup has set it to null.
        if (cacheThread == null) {
            cacheThread = new HandlerThread("MQTT-Cache");
            cacheThread.start();
            cacheHandler = new CacheHandler(cacheThread.getLooper());
        }
        // Queues a replay of whatever the user's cache file still holds, replacing any pending
        // request.
        cacheHandler.removeMessages(HANDLE_CACHE);
        Message msg = cacheHandler.obtainMessage(HANDLE_CACHE, currentUserId);
        msg.sendToTarget();

        // Set before the network check so that NetworkChangeReceiver sees autoConnect when
        // connectivity returns and starts the connection itself.
        autoConnect = true;

        if (!isNetworkAvailable()) {
            Logger.d("MqttEvent", "connect returned. Cause network is unavailable.");
            broadcastAction(ACTION_MQTT_CONNECT_STATUS_CHANGED);
            return -2;
        }

        // connecting stays true through this broadcast, so receivers that call
        // getConnectionState() see 1.
        connecting = true;
        broadcastAction(ACTION_MQTT_CONNECT_STATUS_CHANGED);
        try {
            sendConnect();
            return 100;
        } catch (MqttException e) {
            // A failure caused by EOFException gets one immediate second attempt; any other
            // failure goes straight to onConnectFailed(), which schedules a retry.
            if (e.getCause() instanceof EOFException) {
                Logger.e(TAG, String.format("Connect error cause connection lost. Retry by autoConnect: %s", autoConnect), e);
                Logger.w("MqttEvent"
                        , String.format("Connect error cause connection lost. Retry by autoConnect: %s", autoConnect));

                // If shutdown() or logout() cleared autoConnect in the meantime, the retry is
                // skipped and the method falls through to -3 without scheduling anything.
                if (autoConnect) {
                    try {
                        sendConnect();
                    } catch (MqttException e1) {
                        Logger.e(TAG, "Connect error.", e1);
                        onConnectFailed(false, e1);
                        return -3;
                    } catch (RuntimeException e1) {
                        Logger.e(TAG, "Connect error.", e1);
                        onConnectFailed(false, e1);
                        return -3;
                    }
                    return 100;
                }
            } else {
                Logger.e(TAG, "Connect error.", e);
                onConnectFailed(false, e);
                return -3;
            }
        } catch (RuntimeException e) {
            Logger.e(TAG, "Connect error.", e);
            onConnectFailed(false, e);
            return -3;
        } finally {
            // Cleared on every exit, including the success path where sendConnect() has already
            // cleared it.
            connecting = false;
        }
        return -3;
    }

    /**
     * Formats the network for logs as type,typeName,subtype,subtypeName,extraInfo, with null
     * strings written as empty. A mobile LTE network gives "0,MOBILE,13,LTE," followed by its
     * extra info, and null gives "inactive".
     */
    private static String describeNetwork(NetworkInfo nw) {
        if (nw == null) {
            return "inactive";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(nw.getType()).append(",");
        sb.append(StringUtils.nullToEmpty(nw.getTypeName())).append(",");
        sb.append(nw.getSubtype()).append(",");
        sb.append(StringUtils.nullToEmpty(nw.getSubtypeName())).append(",");
        sb.append(StringUtils.nullToEmpty(nw.getExtraInfo()));
        return sb.toString();
    }

    /**
     * 如果线路正常则重新建立连接
     */
    public final synchronized void reconnectIfNeeded() {
        // Reconnects only when a client exists, its b() is false, autoConnect is set and no
        // attempt is running. Otherwise it only logs, and while connecting it logs nothing.
        a_2 client = mqttClient;
        if (client != null && !client.b() && autoConnect && !connecting) {
            reConnect();
        } else if (!connecting) {
            Logger.d("MqttEvent", String.format("call reConnect returned. %s %s %s",
                    client != null, 
                    (client != null && client.b()), 
                    autoConnect));
        }
    }

    /**
     * 重新连接
     */
    final synchronized boolean reConnect() {
        Logger.d("MqttEvent", "into reConnect");
        // Cancels any scheduled retry first so it cannot fire on top of this attempt; a failure
        // below schedules a new one.
        stopReconnect();

        if (mqttClient == null) {
            Logger.w(TAG, "MqttClient is not initialized.");
            Logger.w("MqttEvent", "MqttClient is not initialized.");
            return false;
        }

        // Returns false without acting while an attempt runs or when the client's b() is already
        // true.
        if (connecting || mqttClient.b()) {
            Logger.d("MqttEvent", "reConnect returned. Cause it's connecting or connected.");
            return false;
        }

        if (!isNetworkAvailable()) {
            Logger.d("MqttEvent", "reConnect returned. Cause network is unavailable.");
            return false;
        }

        Logger.d("MqttEvent", "reConnect");

        connecting = true;
        // 修改密码后（UserManager.savePassword）以当前密码重连
        UserInfo ui = UserInfo.getInstance();
        // The password is replaced only when the stored user is still the logged-in one and
        // UserInfo holds a non-blank password; otherwise the credentials from connect() are
        // reused.
        if (StringUtils.equalsNullSafe(currentUserId, ui.getUserId()) && !StringUtils.isBlank(ui.getPassword())) {
            credentials.setPassword(ui.getPassword());
        }
        try {
            broadcastAction(ACTION_MQTT_CONNECT_STATUS_CHANGED);
            sendConnect();
            return true;
        } catch (MqttException e1) {
            Logger.e(TAG, "ReConnect error.", e1);
            onConnectFailed(true, e1);
            return false;
        } finally {
            connecting = false;
        }
    }

    /**
     * Shared tail of connect() and reConnect(); callers set connecting beforehand. If
     * mqttClient.a(clientId) throws, nothing after it runs, so that attempt starts no ping thread,
     * sets no alarm and sends no status broadcast.
     */
    private void sendConnect() throws MqttException {
        Logger.d("MqttEvent", "sendConnect");

        threadCredentials.set(credentials);
        mqttClient.a(clientId);
        // The ping thread and the 40-second alarm start only after the a(clientId) call has
        // returned.
        startPingThread();
        scheduleAlarmPing();
        NetworkInfo nw = getActiveNetworkInfo();
        String userId = UserInfo.getInstance().getUserId();
        Logger.i("MqttEvent", String.format("connected[%s]. %d,%s", 
                userId != null ? userId : "", 
                        versionCode, 
                        describeNetwork(nw)));
        connecting = false;
        broadcastAction(ACTION_MQTT_CONNECT_STATUS_CHANGED);
        // A successful connect cancels any retry still scheduled.
        stopReconnect();
    }

    /**
     * Logs the failure, clears connecting and broadcasts the state. A retry is scheduled only when
     * a network is available; otherwise the next connectivity broadcast is left to
     * NetworkChangeReceiver.
     */
    private void onConnectFailed(boolean reconnect, Exception e) {
        NetworkInfo nw = getActiveNetworkInfo();
        Logger.e("MqttEvent", String.format("%s error. network:%s", (reconnect ? "ReConnect" : "Connect"),
                describeNetwork(nw)), e);
        connecting = false;
        broadcastAction(ACTION_MQTT_CONNECT_STATUS_CHANGED);
        if (isNetworkAvailable()) {
            // One scheduler is reused; cancelling before schedule() keeps at most one pending
            // retry.
            if (reconnectManager == null) {
                reconnectManager = new ReconnectScheduler(context, this);
            } else {
                reconnectManager.cancel();
            }
            reconnectManager.schedule();
        }
    }

    /**
     * A global broadcast with no extras, so listeners must call getConnectionState() to learn the
     * actual state.
     */
    private void broadcastAction(String action) {
        context.sendBroadcast(new Intent(action));
    }

    /**
     * Logs a lost connection under a partial wake lock. It only broadcasts the status when no
     * network is available, and otherwise calls reConnect() if autoConnect is still set.
     */
    @Override
    public final void e() {
        PowerManager powerManager = (PowerManager) MqttManager.this.
                context.getSystemService(Context.POWER_SERVICE);
        WakeLock wookeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
        wookeLock.acquire();

        Logger.w(TAG, "Mqtt connection lost.");
        NetworkInfo nw = getActiveNetworkInfo();
        // The same test as isNetworkAvailable(), applied to the NetworkInfo already fetched for
        // the log line.
        boolean isAvailable = nw != null && nw.isAvailable() && nw.isConnected();
        Logger.w("MqttEvent", String.format("connectionLost. network:%s", describeNetwork(nw)));
        if (!isAvailable) {
            broadcastAction(ACTION_MQTT_CONNECT_STATUS_CHANGED);
        } else if (autoConnect) {
            reConnect();
        }
        wookeLock.release();
    }

    /**
     * 断开连接，async 为 true 时异步断开
     */
    public final void shutdown(boolean async) {
        // Cleared first so that e(), NetworkChangeReceiver and the connect retry path stop
        // reconnecting during the teardown.
        autoConnect = false;
        stopReconnect();
        if (async) {
            // The async path hands the current client reference to an MqttDispatchThread before
            // the field is nulled below.
            new MqttDispatchThread(this, mqttClient).start();
        } else {
            // The synchronous path disconnects with cleanup, which stops cache replay and forgets
            // the user.
            disconnect(mqttClient, true);
        }
        // Taking the monitor means the null assignment waits for any connect, reConnect or ping in
        // progress.
        synchronized (this) {
            mqttClient = null;
        }
    }

    /**
     * 断开连接
     */
    void disconnect(a_2 client, boolean cleanup) {
        // A null client skips everything, including the cleanup.
        if (client != null) {
            try {
                Logger.d("MqttEvent", "disConnect");
                client.a();
            } catch (MqttException e) {
                Logger.e(TAG, "disConnect error.", e);
                Logger.e("MqttEvent", "disConnect error.", e);
            } finally {
                // Runs even when client.a() throws. ping() passes cleanup=false so that the replay
                // thread and the current user survive its reconnect.
                if (cleanup) {
                    if (null != cacheHandler) {
                        cacheHandler.stop();
                    }
                    if (null != cacheThread) {
                        cacheThread.quit();
                        cacheThread = null;
                    }
                    if (pendingPublishes != null) {
                        pendingPublishes.clear();
                    }
                    // With currentUserId null, a CacheHandler loop started for a real user stops
                    // at its next check.
                    currentUserId = null;
                }
            }
        }
    }

    /**
     * Passed to j.a in connect(); both methods return zero-length arrays.
     */
    private static final class EmptyPersistence implements q {
        @Override
        public final byte[][] a() {
            return new byte[0][];
        }

        @Override
        public final byte[][] b() {
            return new byte[0][];
        }
    }

    /**
     * 发布消息
     * 
     * @param topicName 主题
     * @param payload 内容
     * @return 是否成功
     */
    public final boolean publish(String topicName, byte[] payload, String logLabel, Object data, PublishCallback callback) {
        return publishInternal(topicName, payload, logLabel, data, callback);
    }

    /**
     * Returns false when there is no client, its b() is false or the send throws. Otherwise the
     * request is kept under the returned id until a(int) sees that id.
     */
    private synchronized boolean publishInternal(String topicName, byte[] payload, String logLabel, Object data, PublishCallback callback) {
        a_2 client = mqttClient;
        if (client == null || !client.b()) {
            Logger.d("MqttEvent", String.format("publish returned. Cause it's not connected. topicName: %s", topicName));
            return false;
        }

        Logger.d("MqttEvent", String.format("publish %s [%s]", topicName, logLabel == null ? "" : logLabel));
        try {
            // The int result is the key under which the request is stored in pendingPublishes.
            int msgId = client.a(topicName, payload, 1, false);
            Logger.d("MqttEvent", String.format("publish %s, id: %d", topicName, msgId));
            if (pendingPublishes == null) {
                pendingPublishes = new SparseArray<PublishRequest>();
            }
            PublishRequest request = new PublishRequest();
            request.setTopic(topicName);
            request.setData(data);
            request.setCallback(callback);

            // A repeated id replaces the earlier request in the SparseArray.
            pendingPublishes.put(msgId, request);
        } catch (Exception e) {
            Logger.e(TAG, String.format("publish error, topicName: %s", topicName), e);
            return false;
        }
        return true;
    }

    /**
     * 广播包发送完成事件
     * 
     * @see g#a(int)
     */
    @Override
    public final void a(int msgId) {
        Logger.d("MqttEvent", String.format("published[%d]", msgId));
        // Ids that are not found, such as those cleared by connect() or by disconnect cleanup, are
        // ignored.
        if (pendingPublishes == null) {
            return;
        }
        PublishRequest req = pendingPublishes.get(msgId);
        if (req != null) {
            pendingPublishes.remove(msgId);
            String topic = req.getTopic();
            // The logout listener fires only when the "userlogout" message published by logout()
            // is reported here, and it fires before the request's own callback.
            if ("userlogout".equals(topic)) {
                if (logoutListener != null) {
                    logoutListener.onLogout();
                }
            }
            PublishCallback callback = req.getCallback();
            if (callback != null) {
                callback.onPublishComplete(req);
            }
        }
    }

    /**
     * The user id "u1" gives "push_u1_cache" in the app files directory; saveToFile(),
     * restoreFromFile() and resetCacheFile() all use this name.
     */
    private static String cacheFileName(String userId) {
        return String.format("push_%s_cache", userId);
    }

    /**
     * 接收消息
     * 
     * @param topicName 主题名称
     * @param payload 消息内容
     * @see g#a(String, byte[])
     */
    @Override
    public final void a(String topicName, byte[] payload) {
        // Takes a partial wake lock, which is released on both return paths. Kick-out topics go to
        // a new thread, and sys/log, sys/clientinfo and sys/query are handled or ignored inline.
        // Every other topic is written to disk and then replayed by the cache thread.
        PowerManager powerManager = (PowerManager) MqttManager.this.
                context.getSystemService(Context.POWER_SERVICE);
        WakeLock wookeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
        wookeLock.acquire();

        if (StringUtils.isBlank(topicName)) {
            Logger.w("MqttEvent", "topicName is empty.");
            wookeLock.release();
            return;
        }

        Logger.i("MqttEvent", String.format("msgArrived topic:%s", topicName));
        // Checked first and by substring, so any topic containing "putoffline" lands here even if
        // it also starts with "sys/".
        if (topicName.contains("putoffline")) {
            // 消息在本回调返回后才被确认：在回调中断开，消息未被确认，服务器会在下次连接时重发，
            // 把重新登录的用户再次踢下线。所以下线在另一线程中处理。
            final byte[] kickOut = payload;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onKickOut(kickOut);
                }
            }, "MQTT-KickOut").start();
        } else if (topicName.startsWith("sys/log")) {
            // Both "sys/log/0" and "sys/log/1x" pass the outer prefix test; only a "sys/log/1"
            // prefix selects 1.
            boolean hasException = topicName.startsWith("sys/log/1");
            final VersionUpdateManager vm = new VersionUpdateManager(context);
            vm.uploadLogFile(hasException ? 1 : 0);
        } else if (topicName.startsWith("sys/clientinfo")) {
            final VersionUpdateManager vm = new VersionUpdateManager(context);
            vm.uploadClientInfo();
        } else if (topicName.startsWith("sys/query")) {
            // do nothing
        } else {
            // Null or empty payloads are not written, but a replay is still requested.
            if (payload != null && payload.length > 0) {
                // Appending under cacheLock keeps the write from overlapping the compaction in
                // restoreFromFile().
                synchronized (cacheLock) {
                    saveToFile(topicName, payload);
                }
            }
            // Ordinary messages reach the dispatcher only through the cache file, by way of the
            // CacheHandler thread.
            cacheHandler.removeMessages(HANDLE_CACHE);
            cacheHandler.obtainMessage(HANDLE_CACHE, currentUserId).sendToTarget();
        }

        wookeLock.release();
    }

    /**
     * 被踢下线：登出并通知
     */
    private void onKickOut(byte[] payload) {
        // A kick-out for a user who is no longer the logged-in one is dropped.
        if (!StringUtils.equalsNullSafe(currentUserId, UserInfo.getInstance().getUserId())) {
            Logger.w(TAG, "onKickOut received but current userId invalid.");
            return;
        }

        Intent it = new Intent("cn.jalrovo.gz.yuyan.action.MQTT_READY_TO_LOGOUT");
        // sendBroadcastSync runs the local receivers before clearUserData() below tears the
        // session down.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(it);
        // clearUserData() shuts the connection down asynchronously, so this thread does not wait
        // on the disconnect.
        clearUserData();

        InputStreamReader reader = null;
        MessageInfo messageInfo = null;
        try {
            reader = new InputStreamReader(new ByteArrayInputStream(payload));
            // A payload that fails to parse only leaves the message null; logout and notification
            // still happen.
            messageInfo = GsonProvider.getGson().fromJson(reader, MessageInfo.class);
        } catch (Exception e) {
            Logger.e(TAG, "onKickOut fromJson error", e);
        } finally {
            NetworkUtils.closeQuietly(reader);
        }

        String message = messageInfo != null ? messageInfo.getContent() : null;
        SharedPreferences sp = context.getSharedPreferences("default_v2",
                Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        // Null content is stored as an empty string under kick_out_message; commit() writes
        // synchronously.
        sp.edit().putString("kick_out_message", StringUtils.nullToEmpty(message)).commit();

        MessageNotifier notifier = MessageNotifier.getInstance(context);
        notifier.notifyKickedOut(message);
        final Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.KICK_OUT");
        // The "message" extra is added only when content was parsed.
        if (message != null) {
            intent.putExtra("message", message);
        }
        kickOutDispatcher.dispatchCallback(intent);
    }

    /**
     * Appends one record in the layout readCacheEntries() expects. The record holds an int with
     * the topic's UTF-8 byte count, the topic written by writeUTF (2-byte length plus bytes), an
     * int payload length and then the payload. The topic "chat" with 100 payload bytes adds
     * 4+2+4+4+100 = 114 bytes.
     */
    private boolean saveToFile(String topicName, byte[] payload) {
        FileOutputStream fout = null;
        try {
            long bts = SystemClock.uptimeMillis();
            String cacheFileName = cacheFileName(currentUserId);

            File file = new File(context.getFilesDir(), cacheFileName);
            // oldLen is only logged.
            long oldLen = file.exists() ? file.length() : 0;
            // MODE_APPEND keeps earlier unread records; restoreFromFile() later removes the
            // consumed ones.
            fout = context.openFileOutput(cacheFileName, Context.MODE_APPEND);

            DataOutputStream dout = new DataOutputStream(fout);
            dout.writeInt(topicName.getBytes("UTF-8").length);
            dout.writeUTF(topicName);
            dout.writeInt(payload.length);
            dout.write(payload, 0, payload.length);
            dout.flush();

            Logger.d("MqttEvent", String.format("saveToFile cost %dms, old:%d, topic:%s, len:%d",
                    SystemClock.uptimeMillis() - bts, oldLen, topicName, payload.length));
        } catch (IOException e) {
            Logger.e("MqttEvent", String.format("saveToFile IOException. topic:%s", topicName), e);
            return false;
        } finally {
            NetworkUtils.closeQuietly(fout);
        }
        return true;
    }

    /**
     * Runs reconnectIfNeeded() on the thread started by reconnectAsync().
     */
    private static final class ReconnectTask implements Runnable {
        private MqttManager mqttManager;

        public ReconnectTask(MqttManager mqttManager) {
            this.mqttManager = mqttManager;
        }

        @Override
        public final void run() {
            mqttManager.reconnectIfNeeded();
        }
    }

    /**
     * 异步启动重新连接
     */
    public final void reconnectAsync() {
        // A fresh thread per call, so the caller never blocks on the manager's monitor.
        new Thread(new ReconnectTask(this)).start();
    }

    public final boolean isConnected() {
        // The field is read once, so a concurrent shutdown() that nulls it cannot interfere
        // between the null check and b().
        a_2 client = mqttClient;
        return client != null && client.b();
    }

    /**
     * 检测网络是否可用
     * 
     * @return 是否可用
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null active network counts as unavailable; otherwise it must be both available and
        // connected.
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }
    
    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo();
    }

    private void stopReconnect() {
        // Does nothing until onConnectFailed() has created the scheduler.
        if (reconnectManager != null) {
            reconnectManager.cancel();
        }
    }

    /**
     * 获取连接状态。
     * 
     * @return 连接状态。 0: 无网络或者是MQTT没有准备好。 1:连接中。 2:已经连接好。
     */
    public final int getConnectionState() {
        a_2 mClient = mqttClient;
        // Network loss wins: without a network the result is 0 even if b() is still true. With a
        // network the result is 2 when b() is true, 1 while connecting and 0 otherwise.
        int connectionState = 0;
        if (isNetworkAvailable()) {
            if (mClient != null && mClient.b()) {
                connectionState = 2;
            } else if (connecting) {
                connectionState = 1;
            }
        }
        return connectionState;
    }

    /**
     * 检查MQTT活动状态，如果存活检测包发送异常则断开并重新连接
     */
    private synchronized void ping() {
        // Runs on the MQTT-Ping thread under the manager's monitor, so it cannot overlap connect()
        // or reConnect().
        Logger.d("MqttEvent", "into ping");
        if (mqttClient == null) {
            Logger.w(TAG, "MqttClient is not initialized.");
            Logger.w("MqttEvent", "MqttClient is not initialized.");
            return;
        }

        if (connecting || !mqttClient.b()) {
            Logger.d("MqttEvent", "ping returned. Cause it's connecting or not connected.");
            return;
        }

        if (!isNetworkAvailable()) {
            Logger.d("MqttEvent", "ping returned. Cause network is unavailable.");
            return;
        }

        Logger.d("MqttEvent", "ping");

        try {
            mqttClient.c();
            // The next alarm is set only after c() succeeds, so the ping chain continues only
            // while pings succeed or until a later connect sets the alarm again.
            scheduleAlarmPing();
        } catch (Exception e) {
            Logger.e(TAG, "ping error.", e);
            disconnect(mqttClient, false);
            reConnect();
        }
    }

    private void startPingThread() {
        // Created once per manager. This class is the Handler.Callback, so handleMessage() below
        // runs ping() on that thread.
        synchronized (this) {
            if (pingHandler == null) {
                pingThread = new HandlerThread("MQTT-Ping");
                pingThread.start();
                pingHandler = new Handler(pingThread.getLooper(), this);
            }
        }
    }

    /**
     * 安排发送AlarmManager存活发送;, 并不是MQTT规范规定的（但是可以让移动设备在固定周期唤醒，连接服务器）
     */
    private void scheduleAlarmPing() {
        // The request code, action and FLAG_UPDATE_CURRENT are the same each time, so the
        // PendingIntent matches and set() replaces the previous alarm instead of adding another.
        PendingIntent pingSender = PendingIntent.getBroadcast(context, 0,
                new Intent("cn.jalrovo.gz.yuyan.action.MQTT_PING"), PendingIntent.FLAG_UPDATE_CURRENT);

        // An alarm scheduled at 10:00:00 wall-clock time fires at 10:00:40; RTC_WAKEUP wakes the
        // device for it.
        Calendar wakeUpTime = Calendar.getInstance();
        wakeUpTime.add(Calendar.SECOND, PING_SEND_INTERVAL);

        AlarmManager aMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        aMgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pingSender);
    }

    /**
     * Only what 0, the value PingSender posts, is consumed; other codes return false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != 0) {
            return false;
        }
        ping();
        return true;
    }

    /**
     * shutdown() clears autoConnect and drops the client before UserManager.logout(), so no
     * reconnect path restores the connection for the logged-out user.
     */
    private void clearUserData() {
        shutdown(true);
        UserManager.logout(context);
        Utility.resetAllIllegalStates(context);
    }

    public final boolean logout() {
        // Cleared before publishing so that no path reconnects after a drop. The result is false
        // when the client is missing or its b() is false, and in that case the logout listener
        // never fires.
        autoConnect = false;
        boolean res = false;
        if (mqttClient != null && mqttClient.b()) {
            MessageInfo messageInfo = new MessageInfo();
            Utility.fillSenderInfo(messageInfo);
            messageInfo.setRefId(MessageManager.generateId());
            // The refId serves as the log label. No callback is passed because a(int) reacts to
            // the "userlogout" topic itself.
            res = publish("userlogout", messageInfo.toJson().getBytes(),
                    messageInfo.getRefId(), null, null);
        }
        return res;
    }

    public final void release() {
        // pingSender was registered in the constructor; networkReceiver exists only after a
        // connect(), hence the null check and the reset.
        if (pingSender != null) {
            context.unregisterReceiver(pingSender);
        }
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        // Quits the ping thread; pingHandler keeps its reference.
        if (pingThread != null) {
            pingThread.quit();
        }
    }

    /**
     * One record read back from disk. length is its full on-disk size, which restoreFromFile()
     * adds to the stored read offset.
     */
    public static final class CacheEntry {
        private String topic;
        private JsonElement element;
        private byte[] bytes;
        private int length;

        public CacheEntry(String topic, byte[] bytes, int length) {
            this.topic = topic;
            this.bytes = bytes;
            this.length = length;
        }

        public final String getTopic() {
            return topic;
        }

        public final void setElement(JsonElement element) {
            this.element = element;
        }

        public final int getLength() {
            return length;
        }

        public final JsonElement getElement() {
            return element;
        }
    }

    /**
     * Returned by readCacheEntries(); a null list means nothing could be read.
     */
    static final class CacheEntryList {
        private ArrayList<CacheEntry> entries;

        public final ArrayList<CacheEntry> getEntries() {
            return entries;
        }

        public final void setEntries(ArrayList<CacheEntry> entries) {
            this.entries = entries;
        }
    }

    /**
     * Reads records from the current stream position until a clean end of file at a record
     * boundary, or until the payloads read total more than 20 KB. Payloads of 15 KB and then 8 KB
     * stop after the second, at 23 KB.
     */
    private CacheEntryList readCacheEntries(DataInputStream din, String userId) {
        CacheEntryList ret = null;
        int datalen = 0;
        try {
            ArrayList<CacheEntry> entries = null;
            byte[] buffer = null;
            do {
                int entryLen;
                try {
                    entryLen = din.readInt();
                } catch (EOFException ex) {
                    break;
                }
                String topic = din.readUTF();
                int payloadLen = din.readInt();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(payloadLen);
                int bytesRead;
                if (buffer == null) {
                    buffer = new byte[2048];
                }
                int remaining = payloadLen;
                do {
                    // Reads in chunks of at most 2048 bytes. A -1 before payloadLen bytes raises
                    // EOFException, which the outer catch turns into returning the records
                    // completed so far, without the partial one.
                    bytesRead = din.read(buffer, 0, remaining > 2048 ? 2048 : remaining);
                    if (bytesRead == -1) {
                        throw new EOFException();
                    }
                    bos.write(buffer, 0, bytesRead);
                    remaining -= bytesRead;
                } while (remaining > 0);
                byte[] payload = bos.toByteArray();
                NetworkUtils.closeQuietly(bos);
                JsonElement element = null;
                InputStreamReader reader = null;
                try {
                    reader = new InputStreamReader(new ByteArrayInputStream(payload));
                    // A payload that is not valid JSON is still kept, with a null element.
                    element = jsonParser.parse(reader);
                } catch (Exception e) {
                    Logger.e(TAG, "restoreFromInputStream parse error", e);
                } finally {
                    NetworkUtils.closeQuietly(reader);
                }
                // 条目在文件中的长度：主题长度(4) + writeUTF长度前缀(2) + 负载长度(4) + 主题 + 负载
                int len = entryLen + 6 + 4 + payloadLen;
                // Only payload bytes count toward the 20 KB limit, not record headers.
                datalen += payloadLen;
                if (ret == null) {
                    ret = new CacheEntryList();
                }
                if (entries == null) {
                    entries = new ArrayList<CacheEntry>();
                    ret.setEntries(entries);
                }
                CacheEntry entry = new CacheEntry(topic, payload, len);
                entry.setElement(element);
                entries.add(entry);
            } while (datalen <= 20 * 1024);
        } catch (IOException e) {
            Logger.e(TAG, String.format("restoreFromInputStream IOException. userId:%s", userId), e);
        }
        return ret;
    }

    /**
     * Returns true only when a batch was read and dispatched, which tells CacheHandler to read
     * again. A missing file, an empty tail or an IOException returns false.
     */
    private boolean restoreFromFile(String userId) {
        final String cacheFileName = cacheFileName(userId);
        FileInputStream fin = null;
        try {
            long bts = SystemClock.uptimeMillis();
            fin = context.openFileInput(cacheFileName);
            DataInputStream din = new DataInputStream(fin);
            SharedPreferences sp = context.getSharedPreferences("mcache_index",
                    Context.MODE_PRIVATE);
            // Offset of the first unconsumed byte; 0 when nothing is stored for this user.
            int fromIndex = sp.getInt(userId, 0);
            if (fromIndex > 0) {
                din.skipBytes(fromIndex);
            }
            CacheEntryList cacheEntryList = readCacheEntries(din, userId);
            if (cacheEntryList == null) {
                return false;
            }
            final ArrayList<CacheEntry> entries = cacheEntryList.getEntries();
            if (entries != null && !entries.isEmpty()) {
                // The stream is closed before dispatching, so the file is not held open during the
                // dispatch.
                NetworkUtils.closeQuietly(fin);
                fin = null;
                long bs = SystemClock.uptimeMillis();
                // Dispatch happens before the offset is saved, so if the process dies in between,
                // the same batch is replayed on the next run.
                cacheStore.dispatchMessages(entries, userId);
                for (CacheEntry cacheEntry : entries) {
                    fromIndex += cacheEntry.getLength();
                }
                // Starting from offset 0, records of 114 and 230 bytes save 344.
                sp.edit().putInt(userId, fromIndex).commit();

                String topics;
                if (entries.size() == 1) {
                    topics = entries.get(0).getTopic();
                } else {
                    StringBuilder sb = new StringBuilder();
                    Iterator<CacheEntry> it = entries.iterator();
                    while (it.hasNext()) {
                        CacheEntry et = it.next();
                        sb.append(et.getTopic()).append(';');
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    topics = sb.toString();
                }
                Logger.d("MqttEvent", String.format("restoreFromFile toIndex: %d, cost %dms, handle cost: %dms, topics:%s",
                        fromIndex, (SystemClock.uptimeMillis() - bts), SystemClock.uptimeMillis() - bs, topics));
                // At 5000 KB or more the file is deleted only if every byte has been consumed. If
                // more was appended, nothing happens here and the else branch is skipped as well.
                if (fromIndex >= 5000 * 1024) {
                    synchronized (cacheLock) {
                        NetworkUtils.closeQuietly(fin);
                        fin = null;
                        File file = new File(context.getFilesDir(), cacheFileName);
                        // Checked under cacheLock, so no append can slip in between the length
                        // test and the delete.
                        if (file.exists() && file.length() == fromIndex) {
                            Logger.i("MqttEvent", String.format("restoreFromFile deleteFile, size: %d", fromIndex));
                            context.deleteFile(cacheFileName);
                            sp.edit().putInt(userId, 0).commit();
                        }
                    }
                }
                // 如果大于80KB，重置缓冲文件
                else if (fromIndex > 80 * 1024) {
                    // Between 80 KB and 5000 KB the unread tail is copied into a fresh file; if
                    // that fails, the offset reset to 0 inside resetCacheFile() is undone.
                    synchronized (cacheLock) {
                        NetworkUtils.closeQuietly(fin);
                        fin = null;
                        if (!resetCacheFile(context, fromIndex, cacheFileName, sp, userId)) {
                            sp.edit().putInt(userId, fromIndex).commit();
                        }
                    }
                }
                return true;
            }
        } catch (FileNotFoundException ignored) {
        } catch (IOException ex) {
            Logger.e(TAG, String.format("restoreFromFile IOException. userId:%s", userId), ex);
        } finally {
            NetworkUtils.closeQuietly(fin);
        }
        return false;
    }

    /**
     * Copies everything after the consumed offset into a temporary file and puts it in place of
     * the cache file, after setting the stored offset to 0. An offset of 90000 in a 95000-byte
     * file leaves a 5000-byte file read from 0.
     */
    private boolean resetCacheFile(Context context, int fromIndex, String file,
                                   SharedPreferences sp, String userId) {
        long bts = SystemClock.uptimeMillis();

        FileInputStream fin = null;
        try {
            fin = context.openFileInput(file);
            // Skips the bytes already dispatched, so only unread records are copied.
            fin.skip(fromIndex);
        } catch (IOException e) {
            Logger.e(TAG, "resetCacheFile reset error", e);
            NetworkUtils.closeQuietly(fin);
            return false;
        }

        // 更新读取位置
        sp.edit().putInt(userId, 0).commit();

        // The temp file "<userId>_cache_tmp" sits in the same files directory, so renameTo stays
        // within one directory.
        final String tmpFileName = String.format("%s_cache_tmp", userId);

        FileOutputStream fout = null;
        long bs = SystemClock.uptimeMillis();
        try {
            fout = context.openFileOutput(tmpFileName, Context.MODE_PRIVATE);
            final byte[] tmp = new byte[8192];
            int read;
            while ((read = fin.read(tmp)) != -1) {
                fout.write(tmp, 0, read);
            }
            fout.flush();
        } catch (IOException e) {
            Logger.e(TAG, "resetCacheFile error", e);
            return false;
        } finally {
            NetworkUtils.closeQuietly(fin);
            NetworkUtils.closeQuietly(fout);
            long be = SystemClock.uptimeMillis();
        }
        long copyTime = SystemClock.uptimeMillis() - bs;
        File dir = context.getFilesDir();
        File tmpFile = new File(dir, tmpFileName);
        try {
            if (tmpFile.exists()) {
                File cacheFile = new File(dir, cacheFileName(userId));
                // Returns true only if the old file is deleted and the temp file renamed in its
                // place; otherwise false, and the caller restores the offset.
                if (cacheFile.delete() && tmpFile.renameTo(cacheFile)) {
                    Logger.d("MqttEvent", String.format("resetCacheFile cost %dms, copyTime %dms",
                            SystemClock.uptimeMillis() - bts, copyTime));
                    return true;
                }
            }
        } catch (Exception ex) {
            Logger.e(TAG, "resetCacheFile renameFile error", ex);
            return false;
        }
        return false;
    }

    /**
     * Returns the pair set on the calling thread by sendConnect(), or null on a thread where it
     * never ran.
     */
    public static Credentials getCredentials() {
        return threadCredentials.get();
    }
}
