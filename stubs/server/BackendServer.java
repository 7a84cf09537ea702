package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's backend server, which can't be had: a plain in-memory HTTP server on
 * 127.0.0.1 that answers only the endpoints the app's jobs call, in the JSON shapes that the app's
 * response classes (logic/transport/data) read, computed from what it is sent and what it holds.
 * The app reaches it through the system property server.url; its login answer points the app's
 * business and file servers at it and its channel (MQTT) server at the broker it is given.
 */
public final class BackendServer {

    /** A user of the server: the login account, its password and profile. */
    private static final class Account {
        final long id;
        final String account;
        final String password;
        final String name;

        Account(long id, String account, String password, String name) {
            this.id = id;
            this.account = account;
            this.password = password;
            this.name = name;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final String brokerHostPort;
    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final AtomicLong ids = new AtomicLong(10000);

    /**
     * @param port           the port to serve on, 0 for any free one
     * @param brokerHostPort the MQTT broker the login answer names, as host:port
     */
    public BackendServer(int port, String brokerHostPort) throws IOException {
        this.brokerHostPort = brokerHostPort;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/rest/aas/auth.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                auth(exchange);
            }
        });
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                System.out.println("[server] no such endpoint: " + exchange.getRequestURI());
                answer(exchange, 404, failure(404, "no such endpoint"));
            }
        });
        http.start();
    }

    /** The base URL that server.url takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Adds a user who can log in with this account and password; returns the user id. */
    public long addAccount(String account, String password, String name) {
        long id = ids.incrementAndGet();
        accounts.put(account, new Account(id, account, password, name));
        return id;
    }

    /** Whether the account exists and the password is its own (the broker asks this at connect). */
    public boolean checkPassword(String account, String password) {
        Account a = account != null ? accounts.get(account) : null;
        return a != null && a.password.equals(password);
    }

    /**
     * Login: the Authorization header is "account:signature", the signature the Base64 HMAC-SHA1,
     * keyed with the password, of the password, a newline and the Date header.
     */
    private void auth(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String date = exchange.getRequestHeaders().getFirst("Date");
        int colon = authorization != null ? authorization.indexOf(':') : -1;
        Account account = colon > 0 ? accounts.get(authorization.substring(0, colon)) : null;
        if (account == null || date == null
                || !sign(account.password, account.password + '\n' + date).equals(authorization.substring(colon + 1))) {
            answer(exchange, 200, failure(2, "帐号或密码错误"));
            return;
        }
        String token = UUID.randomUUID().toString();
        String self = "127.0.0.1:" + http.getAddress().getPort();

        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("id", account.id);
        user.put("name", account.name);
        user.put("mobile", account.account);
        user.put("type", "1");
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("id", String.valueOf(account.id));
        data.put("tokenId", token);
        data.put("userInfo", user);
        data.put("channelServer", server("socket", brokerHostPort.replace(':', '@')));
        data.put("fileServer", server("http", self + "/rest/file"));
        data.put("businessServer", server("http", self));
        data.put("accountType", 1);
        data.put("accountStatus", "1");
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("code", 1);
        body.put("userData", data);
        answer(exchange, 200, body);
    }

    private static Map<String, Object> server(String protocol, String uri) {
        Map<String, Object> s = new LinkedHashMap<String, Object>();
        s.put("protocol", protocol);
        s.put("uri", uri);
        return s;
    }

    private static Map<String, Object> failure(int code, String msg) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("code", code);
        body.put("msg", msg);
        return body;
    }

    private static String sign(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
