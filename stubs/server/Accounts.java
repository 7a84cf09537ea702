package server;

import static server.BackendServer.failure;
import static server.BackendServer.map;
import static server.BackendServer.ok;
import static server.BackendServer.string;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backend stand-in's accounts: login, SMS codes, registering, passwords, profiles and mobiles.
 */
public final class Accounts {

    private final BackendServer server;
    private final Map<String, User> byMobile = new ConcurrentHashMap<String, User>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    /** The names that users give others for themselves: "operatorId/userId" to the name. */

    Accounts(BackendServer server) {
        this.server = server;
        server.route("GET", "/rest/aas/auth.json", this::auth);
        server.route("GET", "/rest/aas/vcode/{}.json", call -> {
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(call.param(0), code);
            System.out.println("[server] sms code for " + call.param(0) + ": " + code);
            return ok();
        });
        server.route("GET", "/rest/aas/vcode/check/{}/{}.json", call ->
                checkCode(call.param(0), call.param(1)) ? ok() : failure(2, "验证码错误"));
        server.route("POST", "/rest/user/add.json", this::addUsers);
        server.route("POST", "/rest/aas/forgetPwd.json", call -> {
            JsonObject v = call.object().getAsJsonObject("validate");
            User user = find(string(v, "mobile"));
            if (user == null || !checkCode(user.mobile, string(v, "vcode"))) {
                return failure(2, "验证码错误");
            }
            user.password = string(v, "newPwd");
            return ok();
        });
        server.route("POST", "/rest/aas/changePwd.json", call -> {
            JsonObject v = call.object().getAsJsonObject("validate");
            User user = find(string(v, "mobile"));
            if (user == null || user != call.user) {
                return failure(3, "登录已失效，请重新登录");
            }
            if (!user.password.equals(string(v, "pwd"))) {
                return failure(2, "原密码错误");
            }
            user.password = string(v, "newPwd");
            user.accountStatus = "1";
            return ok();
        });
        // A member's mobile, changed by a manager of one of the member's groups.
        server.route("POST", "/rest/user/modify/mobile.json", call -> {
            JsonObject u = call.object().getAsJsonArray("users").get(0).getAsJsonObject();
            User user = server.user(u.get("id").getAsLong());
            String mobile = string(u, "mobile");
            if (user == null || call.user == null || !server.groups.manages(call.user, user)) {
                return failure(3, "无权修改该用户");
            }
            if (mobile == null || find(mobile) != null || mobile.equals(user.mobile)) {
                return failure(2, "该手机号已注册");
            }
            if (byMobile.remove(user.mobile) != null) {
                byMobile.put(mobile, user);
            }
            user.mobile = mobile;
            return ok();
        });
    }

    /** Adds a user who can log in with this mobile and password. */
    public User add(String mobile, String password, String name) {
        User user = server.newUser(mobile, password, name);
        byMobile.put(mobile, user);
        return user;
    }

    /** Adds a child that the account looks after; it logs in with no account of its own. */
    public User addChild(User parent, String name) {
        User child = server.newUser(null, null, name);
        parent.children.add(child);
        return child;
    }

    /** The account with this mobile, or null. */
    public User find(String mobile) {
        return mobile != null ? byMobile.get(mobile) : null;
    }

    /** Whether the account exists and the password is its own (the broker asks this at connect). */
    public boolean checkPassword(String mobile, String password) {
        User user = find(mobile);
        return user != null && user.password.equals(password);
    }

    /** The last SMS code sent to the mobile, as the user reads it on the phone. */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    private boolean checkCode(String mobile, String code) {
        return code != null && code.equals(smsCodes.get(mobile));
    }

    /**
     * Login: the Authorization header is "account:signature", the signature the Base64 HMAC-SHA1,
     * keyed with the password, of the password, a newline and the Date header.
     */
    private Object auth(BackendServer.Call call) {
        String authorization = call.header("Authorization");
        String date = call.header("Date");
        int colon = authorization != null ? authorization.indexOf(':') : -1;
        User user = colon > 0 ? find(authorization.substring(0, colon)) : null;
        if (user == null || date == null
                || !sign(user.password, user.password + '\n' + date).equals(authorization.substring(colon + 1))) {
            return failure(2, "帐号或密码错误");
        }
        return ok("userData", login(user, call.header("ClientId")));
    }

    /**
     * The user logs in from the phone with this client id (the endpoint, or another phone that the
     * stand-in plays): a login from another phone puts the account's former phone off line.
     * Gives the login's user data.
     */
    public Map<String, Object> login(User user, String clientId) {
        if (user.clientId != null && clientId != null && !clientId.equals(user.clientId)) {
            server.publish(user, "putoffline", server.toJson(map("userId", user.id,
                    "content", "您的帐号已在另一台设备上登录，如非本人操作，请及时修改密码")));
        }
        user.clientId = clientId;
        String token = UUID.randomUUID().toString();
        server.tokens.put(token, user);
        String self = server.getHostPort();

        List<Object> children = new ArrayList<Object>();
        for (User child : user.children) {
            children.add(profile(child));
        }
        Map<String, Object> info = profile(user);
        info.put("children", children);
        return map(
                "id", String.valueOf(user.id),
                "tokenId", token,
                "userInfo", info,
                "channelServer", map("protocol", "socket", "uri", server.getBrokerHostPort().replace(':', '@')),
                "fileServer", map("protocol", "http", "uri", self + "/rest/file"),
                "businessServer", map("protocol", "http", "uri", self),
                "accountType", 1,
                "accountStatus", user.accountStatus);
    }

    private static Map<String, Object> profile(User user) {
        return map("id", user.id, "name", user.name, "mobile", user.mobile, "avatar", user.avatar,
                "type", "1", "status", "1");
    }

    /**
     * Users: one without an id registers a mobile with its code and password; one with an id is the
     * caller or a child of the caller, whose given name, avatar or mobile (with its code) change.
     */
    private Object addUsers(BackendServer.Call call) {
        for (JsonElement e : call.object().getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            String mobile = string(u, "mobile");
            String code = string(u, "validateCode");
            if (!u.has("id")) {
                if (find(mobile) != null) {
                    return failure(2, "该手机号已注册");
                }
                if (!checkCode(mobile, code)) {
                    return failure(2, "验证码错误");
                }
                add(mobile, string(u, "password"), null);
                continue;
            }
            User user = server.user(u.get("id").getAsLong());
            if (user == null || call.user == null || (user != call.user && !call.user.children.contains(user))) {
                return failure(3, "无权修改该用户");
            }
            if (mobile != null && !mobile.equals(user.mobile)) {
                if (find(mobile) != null) {
                    return failure(2, "该手机号已注册");
                }
                if (!checkCode(mobile, code)) {
                    return failure(2, "验证码错误");
                }
                byMobile.remove(user.mobile);
                user.mobile = mobile;
                byMobile.put(mobile, user);
            }
            if (u.has("name")) {
                user.name = string(u, "name");
            }
            if (u.has("avatar")) {
                user.avatar = string(u, "avatar");
            }
        }
        return ok();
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
}
