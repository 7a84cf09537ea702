package server;

import static server.BackendServer.failure;
import static server.BackendServer.map;
import static server.BackendServer.ok;
import static server.BackendServer.string;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend stand-in's official accounts, which the server's staff enter: each is a group of type
 * "8" whose owner manages it. Subscribing makes the user a member of the account, so the account is
 * among the user's groups; cancelling makes the member leave. The owner's posts are the account's
 * messages, newest first.
 */
public final class Subscriptions {

    private static final int PAGE = 20;

    private final BackendServer server;
    private final List<Groups.Group> accounts = new CopyOnWriteArrayList<Groups.Group>();
    private final List<Map<String, Object>> posts = new CopyOnWriteArrayList<Map<String, Object>>();

    Subscriptions(BackendServer server) {
        this.server = server;
        server.route("GET", "/rest/subscribe/query/list/keyword.json", call -> {
            String keyword = call.query("keyword") != null ? call.query("keyword").trim() : "";
            int page = call.query("page") != null ? Integer.parseInt(call.query("page")) : 1;
            List<Object> found = new ArrayList<Object>();
            for (Groups.Group g : accounts) {
                if (g.name.contains(keyword) || g.description != null && g.description.contains(keyword)) {
                    found.add(account(g, call.user));
                }
            }
            List<Object> list = found.subList(Math.min(found.size(), (page - 1) * PAGE), Math.min(found.size(), page * PAGE));
            return ok("subscribes", list, "page", page);
        });
        server.route("GET", "/rest/subscribe/query.json", call -> {
            if (call.user == null) {
                return failure(3, "登录已失效，请重新登录");
            }
            List<Object> list = new ArrayList<Object>();
            List<Object> relations = new ArrayList<Object>();
            for (Groups.Group g : accounts) {
                Groups.Member m = g.member(call.user);
                if (m != null) {
                    list.add(account(g, call.user));
                    relations.add(server.groups.relation(m));
                }
            }
            return ok("subscribes", list, "relations", relations);
        });
        server.route("POST", "/rest/subscribe/add.json", call -> {
            if (call.user == null) {
                return failure(3, "登录已失效，请重新登录");
            }
            List<Object> list = new ArrayList<Object>();
            List<Object> relations = new ArrayList<Object>();
            for (JsonElement e : call.json().getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Groups.Group g = server.groups.find(string(o, "groupId"));
                if (g == null || !accounts.contains(g)) {
                    return failure(2, "该订阅号不存在");
                }
                Groups.Member m = g.member(call.user);
                if ("d".equals(string(o, "status"))) {
                    if (m != null) {
                        m.status = "d";
                        relations.add(server.groups.relation(m));
                    }
                } else if (m == null) {
                    m = server.groups.addMember(g, call.user, "2", null);
                    relations.add(server.groups.relation(m));
                }
                server.groups.changed(g);
                Map<String, Object> a = account(g, call.user);
                a.put("status", g.member(call.user) != null ? "1" : "d");
                list.add(a);
            }
            return ok("subscribes", list, "relations", relations);
        });
        server.route("POST", "/rest/message/query.json", call -> {
            JsonObject q = call.object();
            String number = string(q, "groupId");
            if (q.has("id") || !accounts.contains(server.groups.find(number))) {
                return BackendServer.PASS;
            }
            long before = "up".equals(string(q, "extensionType")) && q.has("createTime")
                    ? BackendServer.millis(string(q, "createTime")) : Long.MAX_VALUE;
            List<Object> list = new ArrayList<Object>();
            for (int i = posts.size() - 1; i >= 0 && list.size() < PAGE; i--) {
                Map<String, Object> post = posts.get(i);
                if (post.get("groupId").equals(number) && !"d".equals(post.get("status"))
                        && (Long) post.get("at") < before) {
                    Map<String, Object> m = map();
                    m.putAll(post);
                    m.remove("at");
                    list.add(m);
                }
            }
            return ok("messages", list);
        });
    }

    /** Adds an official account that the owner manages. */
    public Groups.Group addAccount(User owner, String name, String description) {
        Groups.Group g = server.groups.addGroup(owner, name, "8");
        g.description = description;
        accounts.add(g);
        return g;
    }

    /** The owner posts to the account: the post is the account's newest message. */
    public long post(Groups.Group account, String title, String content) {
        // Held among the group messages, so that it is read, praised and replied to as they are.
        Messages.Post post = server.messages.hold(server.user(account.creator), account, "1001", title, content);
        long at = System.currentTimeMillis() + posts.size();
        post.item.put("createTime", BackendServer.time(at));
        post.item.put("at", at);
        posts.add(post.item);
        return post.id;
    }

    private Map<String, Object> account(Groups.Group g, User user) {
        Map<String, Object> a = server.groups.group(g);
        a.put("isSubscribe", user != null && g.member(user) != null ? 1 : 0);
        return a;
    }
}
