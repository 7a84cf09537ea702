package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend server, which can't be had: a plain in-memory HTTP server on
 * 127.0.0.1 that answers only the endpoints the app's jobs call, in the JSON shapes that the app's
 * response classes (logic/transport/data) read, computed from what it is sent and what it holds.
 * The app reaches it through the system property server.url; its login answer points the app's
 * business and file servers at it and its channel (MQTT) server at the broker it is given.
 * <p>
 * This class holds the routing, the users' sessions and the pushes; each area of endpoints is a
 * class of its own in this folder (accounts, files, versions, ...). Pushes go out through the broker
 * that the host hands in ({@link #setPublisher}), to the topics the app's MQTT client subscribes.
 */
public final class BackendServer {

    /** What an endpoint answers to leave a call that is not its area's to the next route that matches the path. */
    static final Object PASS = new Object();

    /** An endpoint: answers a call with a body that is sent as JSON, or null when it answered itself. */
    public interface Endpoint {
        Object answer(Call call) throws IOException;
    }

    /** A request as the endpoints see it. */
    public final class Call {
        public final HttpExchange exchange;
        private final List<String> params;
        private final Map<String, String> query;
        private final byte[] body;
        /** The user whose tokenId came with the call, or null. */
        public final User user;

        Call(HttpExchange exchange, List<String> params, byte[] body) {
            this.exchange = exchange;
            this.params = params;
            this.body = body;
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            String token = header("tokenId");
            this.user = token != null ? tokens.get(token) : null;
            String clientId = header("ClientId");
            if (user != null && clientId != null) {
                user.clientId = clientId;
            }
        }

        /** The n-th {} of the route's path. */
        public String param(int n) {
            return params.get(n);
        }

        public String query(String name) {
            return query.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public byte[] bytes() {
            return body;
        }

        /** The body as JSON. */
        public JsonElement json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        }

        public JsonObject object() {
            return json().getAsJsonObject();
        }

        /** Sends a body that is not JSON. */
        public void send(String contentType, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Endpoint endpoint;

        Route(String method, Pattern path, Endpoint endpoint) {
            this.method = method;
            this.path = path;
            this.endpoint = endpoint;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final String brokerHostPort;
    private final List<Route> routes = new CopyOnWriteArrayList<Route>();
    /** How many routes, first in the list, have paths without {}. */
    private int literals;
    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<Long, User> users = new ConcurrentHashMap<Long, User>();
    final Map<String, User> tokens = new ConcurrentHashMap<String, User>();
    private final Map<Long, List<String>> pushed = new ConcurrentHashMap<Long, List<String>>();
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private final List<Consumer<User>> connectListeners = new CopyOnWriteArrayList<Consumer<User>>();
    private volatile BiConsumer<String, byte[]> publisher;

    public final Accounts accounts;
    public final Files files;
    public final Versions versions;
    public final Groups groups;
    public final Categories categories;
    public final Regions regions;
    public final Crm crm;
    public final Subscriptions subscriptions;
    public final Courses courses;
    public final Colleges colleges;
    public final CourseTables courseTables;
    public final Feeds feeds;
    public final Schedules schedules;
    public final Content content;
    public final Messages messages;

    /**
     * @param port           the port to serve on, 0 for any free one
     * @param brokerHostPort the MQTT broker the login answer names, as host:port
     */
    public BackendServer(int port, String brokerHostPort) throws IOException {
        this.brokerHostPort = brokerHostPort;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        accounts = new Accounts(this);
        files = new Files(this);
        versions = new Versions(this);
        groups = new Groups(this);
        categories = new Categories(this);
        regions = new Regions(this);
        crm = new Crm(this);
        subscriptions = new Subscriptions(this);
        courses = new Courses(this);
        colleges = new Colleges(this);
        courseTables = new CourseTables(this);
        feeds = new Feeds(this);
        schedules = new Schedules(this);
        content = new Content(this);
        // Last: the areas above answer the feeds of their own groups and pass on the others' to it.
        messages = new Messages(this);
        http.start();
    }

    /** The base URL that server.url takes. */
    public String getUrl() {
        return "http://" + getHostPort();
    }

    String getHostPort() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    String getBrokerHostPort() {
        return brokerHostPort;
    }

    /**
     * Serves the path, where each {} stands for one segment, e.g. /rest/aas/vcode/{}.json; a path
     * without {} goes before those with, so /rest/category/query/9.json wins over .../{}.json.
     */
    public void route(String method, String path, Endpoint endpoint) {
        String regex = Pattern.quote(path).replace("{}", "\\E([^/]+)\\Q");
        routes.add(path.contains("{}") ? routes.size() : literals++, new Route(method, Pattern.compile(regex), endpoint));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (Boolean.getBoolean("server.log")) {
                System.out.println("[server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
            byte[] request = exchange.getRequestBody().readAllBytes();
            for (Route route : routes) {
                Matcher m = route.path.matcher(path);
                if (m.matches() && route.method.equals(exchange.getRequestMethod())) {
                    List<String> params = new ArrayList<String>();
                    for (int i = 1; i <= m.groupCount(); i++) {
                        params.add(URLDecoder.decode(m.group(i), "UTF-8"));
                    }
                    Object body = route.endpoint.answer(new Call(exchange, params, request));
                    if (body == PASS) {
                        continue;
                    }
                    if (body != null) {
                        answer(exchange, 200, body);
                    }
                    return;
                }
            }
            System.out.println("[server] no such endpoint: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            answer(exchange, 404, failure(404, "no such endpoint"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer(exchange, 500, failure(500, String.valueOf(e)));
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query;
    }

    private void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A new id, unique among all that this server makes. */
    long newId() {
        return ids.incrementAndGet();
    }

    /** Makes a user (an account when it has a mobile and a password) and holds it. */
    User newUser(String mobile, String password, String name) {
        User user = new User(newId(), mobile, password, name);
        users.put(user.id, user);
        return user;
    }

    public User user(long id) {
        return users.get(id);
    }

    /** The pushes are published through the broker that the host runs: (topic, payload). */
    public void setPublisher(BiConsumer<String, byte[]> publisher) {
        this.publisher = publisher;
    }

    /**
     * Pushes items to the user's phone, as {"content":[...]} on "<clientId>/msg", when the user has a
     * client; each push is also kept, so that what reached a user whom no phone plays can be read.
     */
    public void push(User user, Object... items) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("content", items);
        String json = gson.toJson(payload);
        pushed(user).add(json);
        publish(user, "msg", json);
    }

    /** Publishes the JSON on "<clientId>/<topic>" when the user has a client. */
    void publish(User user, String topic, String json) {
        BiConsumer<String, byte[]> p = publisher;
        if (p != null && user.clientId != null) {
            p.accept(user.clientId + "/" + topic, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** What was pushed to the user, oldest first, each as its JSON payload. */
    public List<String> pushed(User user) {
        return pushed.computeIfAbsent(user.id, k -> new CopyOnWriteArrayList<String>());
    }

    /** Runs the listener each time a user's client has connected and subscribed its topics. */
    public void onConnect(Consumer<User> listener) {
        connectListeners.add(listener);
    }

    /** Tells the server that the user's client connected to the broker and subscribed under this client id. */
    public void clientConnected(String account, String clientId) {
        User user = accounts.find(account);
        if (user != null) {
            user.clientId = clientId;
            for (Consumer<User> listener : connectListeners) {
                listener.accept(user);
            }
        }
    }

    /** Tells the server what a user's client published on the broker (a read mark, a logout, ...). */
    public void clientPublished(String account, String topic, byte[] payload) {
        received.add(topic + " " + account + " " + new String(payload, StandardCharsets.UTF_8));
    }

    /** What the clients published, oldest first, each as "topic account payload". */
    public List<String> received() {
        return received;
    }

    String toJson(Object o) {
        return gson.toJson(o);
    }

    /** A success answer: {"code":1} and the given name/value pairs. */
    static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> body = map(pairs);
        body.put("code", 1);
        return body;
    }

    static Map<String, Object> failure(int code, String msg) {
        return map("code", code, "msg", msg);
    }

    /** A JSON object of name/value pairs, in order; null values are left out. */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                m.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return m;
    }

    /** A time as the app reads it: yyyy-MM-dd HH:mm:ss.SSS Z. */
    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date(millis));
    }

    /** A time that the app sent, in the same form, as milliseconds. */
    static long millis(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).parse(time).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(time, e);
        }
    }

    /** A member's string, or null when absent. */
    static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
