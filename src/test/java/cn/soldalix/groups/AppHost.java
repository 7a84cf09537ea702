package cn.soldalix.groups;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import io.moquette.broker.ClientDescriptor;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.ui.Login;
import server.BackendServer;

/**
 * The host's part, for the start and the tests: the backend stand-in on server.url and an MQTT broker on
 * broker.port (both on this machine, set in the pom), and the steps Android takes to show the screens.
 */
public final class AppHost {

    private static BackendServer server;
    private static Server broker;
    private static ServiceController<CoreService> coreService;
    private static int startId;

    private AppHost() {
    }

    /** Starts the backend stand-in and the broker once for the run; the broker lets in the server's accounts. */
    public static synchronized BackendServer startServers() throws IOException {
        if (server == null) {
            int brokerPort = Integer.getInteger("broker.port");
            server = new BackendServer(URI.create(System.getProperty("server.url")).getPort(), "127.0.0.1:" + brokerPort);
            Properties p = new Properties();
            p.setProperty("host", "127.0.0.1");
            p.setProperty("port", String.valueOf(brokerPort));
            p.setProperty("websocket_port", "disabled");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("allow_anonymous", "false");
            broker = new Server();
            final BackendServer backend = server;
            broker.startServer(new MemoryConfig(p), null, null, (clientId, user, password) ->
                    password != null && backend.accounts.checkPassword(user, new String(password, StandardCharsets.UTF_8)), null);
            // The stand-in learns of the clients and of what they publish, and publishes through the broker.
            broker.addInterceptHandler(new AbstractInterceptHandler() {
                @Override
                public String getID() {
                    return "backend";
                }

                @Override
                public void onSessionLoopError(Throwable error) {
                    error.printStackTrace();
                }

                @Override
                public void onSubscribe(InterceptSubscribeMessage msg) {
                    if (msg.getTopicFilter().equals(msg.getClientID() + "/#")) {
                        backend.clientConnected(msg.getUsername(), msg.getClientID());
                    }
                }

                @Override
                public void onPublish(InterceptPublishMessage msg) {
                    byte[] payload = new byte[msg.getPayload().readableBytes()];
                    msg.getPayload().getBytes(msg.getPayload().readerIndex(), payload);
                    backend.clientPublished(msg.getUsername(), msg.getTopicName(), payload);
                }
            });
            server.setPublisher((topic, payload) -> broker.internalPublish(MqttMessageBuilders.publish()
                    .topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
                    .payload(Unpooled.copiedBuffer(payload)).build(), "backend"));
        }
        return server;
    }

    /** The ids of the clients connected to the broker. */
    public static List<String> brokerClients() {
        List<String> ids = new ArrayList<String>();
        for (ClientDescriptor client : broker.listConnectedClients()) {
            ids.add(client.getClientID());
        }
        return ids;
    }

    /** Starts the launcher Activity as the launcher does, on a device that has an id. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e3a9c1b7d2f4a60");
        runStartedServices();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the Activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes CoreService and the binder that binding it gives, before the application binds it. */
    static void prepareCoreService(Application app) {
        coreService = Robolectric.buildService(CoreService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
                coreService.get().onBind(new Intent(app, CoreService.class)));
    }

    /** Creates the service once the application is, before the binding reaches the app. */
    static void createCoreService() {
        coreService.create();
    }

    /** Launches the app and returns the login screen that Welcome leads to. */
    public static Activity openLogin() {
        Activity welcome = launch();
        runUntil(welcome::isFinishing, 12000);
        Activity login = null;
        for (Intent intent; (intent = nextStarted()) != null; ) {
            if (Login.class.getName().equals(intent.getComponent().getClassName())) {
                login = start(intent);
            }
        }
        return login;
    }

    /** Types the account and the password into the login screen and presses its button. */
    public static void submitLogin(Activity login, String account, String password) {
        ((EditText) login.findViewById(R.id.account_name_layout).findViewById(R.id.text)).setText(account);
        ((EditText) login.findViewById(R.id.password_layout).findViewById(R.id.text)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /** Hands each startService of CoreService to the service, as Android does. */
    private static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (CoreService.class.getName().equals(intent.getComponent().getClassName())) {
                coreService.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Runs the main thread until the condition holds, for at most the given time; returns whether it held. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The next Activity that the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The texts and hints that the screen shows, in the order of its views. */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (tv instanceof EditText && tv.getHint() != null) {
                texts.add("[" + tv.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
