package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the IBM MQTT client (MqttClient, obfuscated j) handing on to Eclipse Paho 1.2.5,
 * so the app reaches a real MQTT broker.
 * <ul>
 * <li>The server URI may be written the IBM way, tcp://host@port, or tcp://host:port.</li>
 * <li>connect(clientId) reads the user name and password the app hands over on the connecting
 * thread: MqttManager.getCredentials() (a ThreadLocal), looked up by name so that this stand-in
 * does not depend on the app. The session is kept (not clean), so QoS 1 messages sent while the
 * client was away are delivered on the next connect.</li>
 * <li>The app never subscribes: it receives what is published to its own client id and the
 * server's sys commands. On each connect this client subscribes, at QoS 1, to
 * {@code <clientId>/#} (the client id itself and everything under it, e.g.
 * {@code <clientId>/putoffline}) and to {@code sys/log/#}, {@code sys/clientinfo/#} and
 * {@code sys/query/#}.</li>
 * <li>Arrived messages reach the callback on Paho's callback thread. Lost connections and
 * completed publishes reach it on a thread of this client, completed publishes while holding the
 * callback's monitor, so an id is reported only after a publisher synchronized on the callback has
 * returned from publishing (and recorded the id).</li>
 * </ul>
 */
public final class j implements a_2, MqttCallback {

    private static final int QOS = 1;

    private static final int KEEP_ALIVE_SECONDS = 60;

    private static final String CREDENTIALS_HOLDER = "cn.soldalix.groups.logic.transport.mqtt.MqttManager";

    private final String serverUri;

    private MqttAsyncClient client;

    private volatile g handler;

    private final ExecutorService events = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "MQTT-Events");
                    t.setDaemon(true);
                    return t;
                }
            });

    private j(String serverUri) {
        this.serverUri = serverUri;
    }

    /** createMqttClient(uri, persistence) */
    public static a_2 a(String uri, q persistence) throws MqttException {
        String serverUri = toPahoUri(uri);
        try {
            URI parsed = new URI(serverUri);
            if (parsed.getHost() == null) {
                throw new MqttException("Invalid MQTT server URI: " + uri, null);
            }
        } catch (java.net.URISyntaxException e) {
            throw new MqttException("Invalid MQTT server URI: " + uri, e);
        }
        return new j(serverUri);
    }

    /** tcp://host@port (IBM) becomes tcp://host:port. */
    private static String toPahoUri(String uri) {
        int scheme = uri.indexOf("://");
        int at = uri.lastIndexOf('@');
        if (scheme >= 0 && at > scheme && uri.indexOf(':', scheme + 3) < 0) {
            return uri.substring(0, at) + ":" + uri.substring(at + 1);
        }
        return uri;
    }

    @Override
    public boolean b() {
        MqttAsyncClient c = client;
        return c != null && c.isConnected();
    }

    @Override
    public void a(g handler) {
        this.handler = handler;
    }

    @Override
    public synchronized void a(String clientId) throws MqttException {
        try {
            if (client != null && !client.getClientId().equals(clientId)) {
                if (client.isConnected()) {
                    client.disconnect(0).waitForCompletion();
                }
                client.close();
                client = null;
            }
            if (client == null) {
                client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
                client.setCallback(this);
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(false);
            options.setKeepAliveInterval(KEEP_ALIVE_SECONDS);
            String[] credentials = credentials();
            if (credentials != null) {
                if (credentials[0] != null && credentials[0].length() > 0) {
                    options.setUserName(credentials[0]);
                }
                if (credentials[1] != null) {
                    options.setPassword(credentials[1].toCharArray());
                }
            }
            client.connect(options).waitForCompletion();
            String[] topics = {clientId + "/#", "sys/log/#", "sys/clientinfo/#", "sys/query/#"};
            int[] qos = {QOS, QOS, QOS, QOS};
            client.subscribe(topics, qos).waitForCompletion();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw wrap(e);
        }
    }

    @Override
    public int a(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        MqttAsyncClient c = client;
        if (c == null) {
            throw new MqttException("Not connected", null);
        }
        try {
            IMqttDeliveryToken token = c.publish(topic, payload, qos, retained);
            return token.getMessageId();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw wrap(e);
        }
    }

    @Override
    public synchronized void a() throws MqttException {
        MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) {
            return;
        }
        try {
            c.disconnect(0).waitForCompletion();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw wrap(e);
        }
    }

    @Override
    public void c() throws MqttException {
        MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) {
            throw new MqttException("Not connected", null);
        }
        try {
            c.checkPing(null, null);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw wrap(e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        events.execute(new Runnable() {
            @Override
            public void run() {
                g h = handler;
                if (h != null) {
                    h.e();
                }
            }
        });
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        g h = handler;
        if (h != null) {
            h.a(topic, message.getPayload());
        }
    }

    @Override
    public void deliveryComplete(final IMqttDeliveryToken token) {
        final int messageId = token.getMessageId();
        events.execute(new Runnable() {
            @Override
            public void run() {
                g h = handler;
                if (h != null) {
                    synchronized (h) {
                        h.a(messageId);
                    }
                }
            }
        });
    }

    /** The user name and password the app set on this thread, or null. */
    private static String[] credentials() {
        try {
            Object credentials = Class.forName(CREDENTIALS_HOLDER).getMethod("getCredentials").invoke(null);
            if (credentials == null) {
                return null;
            }
            Method userName = credentials.getClass().getMethod("getUsername");
            Method password = credentials.getClass().getMethod("getPassword");
            return new String[]{(String) userName.invoke(credentials), (String) password.invoke(credentials)};
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static MqttException wrap(org.eclipse.paho.client.mqttv3.MqttException e) {
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        return new MqttException(e.getMessage(), cause);
    }
}
