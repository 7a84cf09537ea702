package cn.soldalix.groups;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.logic.UserManager;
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
    /** The request code of each Activity that startForResult started. */
    private static final Map<Activity, Integer> requestCodes = new WeakHashMap<Activity, Integer>();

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

    /** The broker drops the connection of each client. */
    public static void dropClients() {
        for (String id : brokerClients()) {
            broker.disconnectClient(id);
        }
    }

    /**
     * The phone turns off and on again: its network goes, so the broker loses the app's client; the
     * app's process ends with its service and what it held in memory; the network comes back, and
     * Android makes the service anew when something starts it.
     */
    public static void restartPhone() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The client tells of its lost connection (a status broadcast) while the phone is still off, so it
        // does not reconnect once the network is back: the ended process would not.
        long told = statusBroadcasts();
        dropClients();
        runUntil(() -> brokerClients().isEmpty() && statusBroadcasts() > told, 10000);
        coreService.destroy();
        UserManager.clearUserInfo();
        coreService = Robolectric.buildService(CoreService.class).create();
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /** How many times the push channel has told of its status. */
    private static long statusBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "cn.jalrovo.gz.yuyan.action.MQTT_CONNECT_STATUS_CHANGED".equals(i.getAction())).count();
    }

    /** Starts the launcher Activity as the launcher does. */
    public static Activity launch() {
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

    /** The device has an id, and CoreService and the binder that binding it gives are made, before the application binds it. */
    static void prepareCoreService(Application app) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e3a9c1b7d2f4a60");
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

    /** External storage is mounted, as on a phone with a card. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A picture in the phone's gallery: a small JPEG of one colour, in the pictures folder. */
    public static File picture(String name, int rgb) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(dir, name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The camera's part: answers the capture that the screen started with a photo, written where it was asked. */
    public static void takePhoto(Activity screen, int rgb) throws IOException {
        Intent request = nextStarted();
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            throw new IllegalStateException("not a capture: " + request);
        }
        File photo = new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        java.nio.file.Files.move(picture(photo.getName(), rgb).toPath(), photo.toPath());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent());
    }

    /** The gallery's part: answers the pick that the screen started with the picture. */
    public static void pickImage(Activity screen, File picture) {
        Intent request = nextForResult(screen).intent;
        if (!Intent.ACTION_PICK.equals(request.getAction()) && !Intent.ACTION_GET_CONTENT.equals(request.getAction())) {
            throw new IllegalStateException("not a pick: " + request);
        }
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** The crop screen's part: writes the picture it was given, cropped to the size asked, where it was asked. */
    public static void cropImage(Activity screen) throws IOException {
        Intent request = nextForResult(screen).intent;
        if (!"com.android.camera.action.CROP".equals(request.getAction())) {
            throw new IllegalStateException("not a crop: " + request);
        }
        BufferedImage source = ImageIO.read(new File(request.getData().getPath()));
        int w = request.getIntExtra("outputX", source.getWidth());
        int h = request.getIntExtra("outputY", source.getHeight());
        BufferedImage cropped = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int side = Math.min(source.getWidth(), source.getHeight());
        cropped.createGraphics().drawImage(source, 0, 0, w, h, 0, 0, side, side, null);
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(cropped, "jpg", new File(output.getPath()));
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent());
    }

    /** Starts the Activity that the screen started for a result, as Android does. */
    public static Activity startForResult(Activity screen) {
        ShadowActivity.IntentForResult request = nextForResult(screen);
        Activity started = start(request.intent);
        requestCodes.put(started, request.requestCode);
        return started;
    }

    /**
     * The screen's latest start for a result, taken also off the starts that nextStarted gives, where
     * Robolectric records it too.
     */
    private static ShadowActivity.IntentForResult nextForResult(Activity screen) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        if (request != null && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == request.intent) {
            nextStarted();
        }
        return request;
    }

    /** Hands the result that the finished Activity set back to the screen that started it for a result. */
    public static void returnResult(Activity screen, Activity finished) {
        if (!finished.isFinishing()) {
            throw new IllegalStateException("not finished: " + finished);
        }
        shadowOf(screen).callOnActivityResult(requestCodes.get(finished), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the option with this label in the dialog that shows, as a user taps it. */
    public static void chooseOption(String label) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || !tap(dialog.getWindow().getDecorView(), label)) {
            throw new IllegalStateException("no option " + label);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view under root that shows this text: a row of its list, or the view itself. */
    public static boolean tap(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) root;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                View shown = showing(row, text);
                if (shown != null) {
                    // A part of the row, or of a header, that listens for its own taps gets them; else the
                    // list's item click.
                    for (View v = shown; v != null; v = v == row ? null : (View) v.getParent()) {
                        if (v.hasOnClickListeners()) {
                            return v.performClick();
                        }
                    }
                    return list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
            }
            return false;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            for (View v = root; v != null && !(v instanceof AdapterView); v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    return v.performClick();
                }
            }
            return false;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tap(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of every row of the list, shown or scrolled off, as its adapter makes them. */
    public static List<String> rowTexts(AdapterView<?> list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    /** The visible TextView under view that shows this text, or null. */
    private static TextView showing(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = showing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view of the screen's top fragment: the step that a screen added last over the others. */
    public static View top(Activity screen) {
        List<Fragment> fragments = ((FragmentActivity) screen).getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).getView() != null) {
                return fragments.get(i).getView();
            }
        }
        return screen.getWindow().getDecorView();
    }

    /** Runs the main thread until a toast that holds this text shows; returns whether it did. */
    public static boolean toastShows(String text) {
        return runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text), 10000);
    }

    /** Types the text into the field R.id.text of the row with this id, as the input screens lay out their rows. */
    public static void type(View root, int rowId, String text) {
        ((EditText) root.findViewById(rowId).findViewById(R.id.text)).setText(text);
    }

    /** Logs in from the launcher as a user does and returns Main, once the push channel is connected. */
    public static Activity login(String account, String password) {
        Activity login = openLogin();
        submitLogin(login, account, password);
        Intent[] main = new Intent[1];
        if (!runUntil(() -> (main[0] = nextStarted()) != null, 10000)
                || !runUntil(() -> !brokerClients().isEmpty(), 10000)) {
            throw new IllegalStateException("no login");
        }
        return start(main[0]);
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

    /**
     * Runs the main thread until the condition holds, for at most three times the given time (a machine busy with
     * other builds runs the app that much slower); returns whether it held.
     */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + 3 * millis;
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
        return shownTexts(activity.getWindow().getDecorView());
    }

    /** The texts and hints that the views under root show, in their order. */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    /** The texts of the dialog that shows last. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<String>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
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
