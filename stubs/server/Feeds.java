package server;

import static server.BackendServer.failure;
import static server.BackendServer.map;
import static server.BackendServer.ok;
import static server.BackendServer.string;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend stand-in's views over a group's messages: searches by keyword, topic, app type, column
 * and files; a member's own posts; the group's topics and pictures. Also the apps that the server's
 * staff enable in a group (sent with the user's groups) and a school's mailbox: its receivers, and
 * the letters that members write, which reach each receiver in the writer's mailbox conversation
 * ("1038"), where either side then writes through /rest/im/chat.json (Messages).
 */
public final class Feeds {

    private static final int PAGE = 20;
    /** A topic in a message's text: #topic#. */
    private static final Pattern TOPIC = Pattern.compile("#([^#]+)#");

    private final BackendServer server;
    /** The apps that staff enabled, as {group, type, name, displayMode}. */
    private final List<Object[]> apps = new CopyOnWriteArrayList<Object[]>();
    /** Mailbox receivers as {group, user}. */
    private final List<Object[]> receivers = new CopyOnWriteArrayList<Object[]>();

    Feeds(BackendServer server) {
        this.server = server;
        server.route("POST", "/rest/message/query.json", call -> {
            JsonObject o = call.object();
            String extension = string(o, "extension");
            if (o.has("id") || extension == null) {
                return BackendServer.PASS;
            }
            Groups.Group g = readable(call, string(o, "groupId"));
            if (g == null) {
                return failure(3, "无权查看该群消息");
            }
            String content = string(o, "content");
            List<Object> page = new ArrayList<Object>();
            for (Map<String, Object> item : page(g, o)) {
                boolean match;
                switch (extension) {
                    case "keyword":
                        match = content != null && (contains(item, "content", content) || contains(item, "title", content));
                        break;
                    case "tagging":
                        match = topics(item).contains(content);
                        break;
                    case "type":
                        match = String.valueOf(item.get("type")).equals(string(o, "type"));
                        break;
                    case "category":
                        match = String.valueOf(item.get("categoryId")).equals(string(o, "categoryId"));
                        break;
                    default:
                        match = hasFile(item);
                }
                if (match && page.size() < PAGE) {
                    page.add(item);
                }
            }
            return ok("messages", page);
        });
        // A member's space: the posts of one user (userId) in the group, with an optional keyword, each as
        // the asking member sees it.
        server.route("POST", "/rest/message/query/optimize.json", call -> {
            JsonObject o = call.object();
            if (!"groupId".equals(string(o, "fieldName"))) {
                return BackendServer.PASS;
            }
            Groups.Group g = readable(call, string(o, "groupId"));
            if (g == null) {
                return failure(3, "无权查看该群消息");
            }
            String keyword = string(o, "keyword");
            List<Object> page = new ArrayList<Object>();
            for (Map<String, Object> item : page(g, o)) {
                if (String.valueOf(item.get("fromUserId")).equals(string(o, "userId")) && page.size() < PAGE
                        && (keyword == null || contains(item, "content", keyword))) {
                    page.add(server.content.view(server.messages.post((Long) item.get("id")), call.user));
                }
            }
            return ok("messages", page);
        });
        server.route("POST", "/rest/tagging/query.json", call -> {
            JsonObject o = call.object();
            Groups.Group g = readable(call, string(o, "groupId"));
            if (g == null) {
                return failure(3, "无权查看该群消息");
            }
            String typed = string(o, "topic");
            Set<String> topics = new LinkedHashSet<String>();
            for (Map<String, Object> item : server.messages.items(g)) {
                for (String topic : topics(item)) {
                    if (typed == null || topic.contains(typed.trim())) {
                        topics.add(topic);
                    }
                }
            }
            int n = Math.max(1, o.has("page") ? o.get("page").getAsInt() : 1);
            List<Object> list = new ArrayList<Object>();
            for (String topic : new ArrayList<String>(topics).subList(Math.min(topics.size(), (n - 1) * PAGE),
                    Math.min(topics.size(), n * PAGE))) {
                list.add(map("topic", topic));
            }
            return ok("taggings", list, "ts", System.currentTimeMillis());
        });
        server.route("GET", "/rest/media/query/picture/{}.json", call -> {
            Groups.Group g = readable(call, call.param(0));
            if (g == null) {
                return failure(3, "无权查看该群消息");
            }
            long before = call.query("ts") == null || "0".equals(call.query("ts")) ? Long.MAX_VALUE : Long.parseLong(call.query("ts"));
            List<Object> medias = new ArrayList<Object>();
            for (Map<String, Object> item : server.messages.items(g)) {
                if (BackendServer.millis((String) item.get("createTime")) < before && item.get("medias") != null) {
                    for (Object m : (List<?>) item.get("medias")) {
                        if ("photo".equals(((Map<?, ?>) m).get("type")) && medias.size() < PAGE) {
                            medias.add(m);
                        }
                    }
                }
            }
            return ok("medias", medias);
        });
        server.route("GET", "/rest/mailbox/query/receiver/{}.json", call -> {
            Groups.Group g = server.groups.find(call.param(0));
            if (g == null) {
                return failure(2, "该群不存在");
            }
            List<Object> relations = new ArrayList<Object>();
            for (User u : receivers(g)) {
                relations.add(map("userId", u.id, "name", u.name, "avatar", u.avatar, "groupId", g.number));
            }
            return ok("relations", relations, "ts", System.currentTimeMillis());
        });
    }

    /** The group with this number when the caller is its member, else null. */
    private Groups.Group readable(BackendServer.Call call, String number) {
        Groups.Group g = server.groups.find(number);
        return g != null && call.user != null && g.member(call.user) != null ? g : null;
    }

    /** The group's messages from the newest, or, with extensionType "up", those before createTime. */
    private List<Map<String, Object>> page(Groups.Group g, JsonObject o) {
        long before = "up".equals(string(o, "extensionType")) && o.has("createTime")
                ? BackendServer.millis(string(o, "createTime")) : Long.MAX_VALUE;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : server.messages.items(g)) {
            if (BackendServer.millis((String) item.get("createTime")) < before) {
                list.add(item);
            }
        }
        return list;
    }

    private static boolean contains(Map<String, Object> item, String field, String text) {
        return item.get(field) != null && ((String) item.get(field)).contains(text.trim());
    }

    /** The message's topics: those it was sent with, else the #topic#s of its text. */
    @SuppressWarnings("unchecked")
    private static List<String> topics(Map<String, Object> item) {
        if (item.get("tagging") != null) {
            return (List<String>) item.get("tagging");
        }
        List<String> topics = new ArrayList<String>();
        Matcher m = TOPIC.matcher(String.valueOf(item.get("content")));
        while (m.find()) {
            topics.add(m.group(1));
        }
        return topics;
    }

    private static boolean hasFile(Map<String, Object> item) {
        for (Object m : item.get("medias") != null ? (List<?>) item.get("medias") : List.of()) {
            if ("file".equals(((Map<?, ?>) m).get("type"))) {
                return true;
            }
        }
        return false;
    }

    /** A member posts a message into a column (a category) of the group, as publishing does. */
    public long postInColumn(User from, Groups.Group g, String type, String content, long column, String columnName) {
        long id = server.messages.post(from, g, type, null, content);
        Map<String, Object> item = server.messages.items(g).get(0);
        item.put("categoryId", column);
        item.put("categoryName", columnName);
        return id;
    }

    /** The server's staff enable an app (a message type) in a group; displayMode 1 lets members publish it. */
    public void addApp(Groups.Group g, String type, String name, int displayMode) {
        apps.add(new Object[] {g, type, name, displayMode, server.newId()});
    }

    /** The apps of the user's groups, as the groups' answer carries them (appRelations). */
    List<Object> appRelations(User user) {
        List<Object> list = new ArrayList<Object>();
        for (Object[] a : apps) {
            Groups.Group g = (Groups.Group) a[0];
            if (user != null && g.member(user) != null) {
                list.add(map("id", a[4], "groupId", g.number, "type", a[1], "name", a[2], "displayMode", a[3],
                        "status", "1"));
            }
        }
        return list;
    }

    /** The apps themselves, one for each type (apps). */
    List<Object> apps() {
        List<Object> list = new ArrayList<Object>();
        Set<Object> types = new LinkedHashSet<Object>();
        for (Object[] a : apps) {
            if (types.add(a[1])) {
                list.add(map("id", a[4], "type", a[1], "name", a[2], "sort", types.size(), "status", "1"));
            }
        }
        return list;
    }

    /** The server's staff make the user a receiver of the school group's mailbox. */
    public void addReceiver(Groups.Group school, User user) {
        receivers.add(new Object[] {school, user});
    }

    /** The receivers of the school group's mailbox. */
    List<User> receivers(Groups.Group school) {
        List<User> list = new ArrayList<User>();
        for (Object[] r : receivers) {
            if (r[0] == school) {
                list.add((User) r[1]);
            }
        }
        return list;
    }

    /**
     * A member writes a letter (1019) to the school's mailbox: each receiver gets the mailbox
     * conversation with the writer ("1038") and the letter in it pushed.
     */
    public void letter(User from, Groups.Group school, String content) {
        String now = BackendServer.time(System.currentTimeMillis());
        long session = server.messages.session(Messages.mailbox(school, from));
        for (User to : receivers(school)) {
            server.push(to, map("type", "1038", "id", session, "userId", to.id, "userName", to.name,
                    "fromUserId", from.id, "fromUserName", from.name, "fromUserAvatar", from.avatar,
                    "groupId", school.number, "createTime", now, "modifyTime", now),
                    map("type", "3003", "extensionType", "1038", "id", server.newId(), "parentId", session,
                    "fromUserId", from.id, "fromUserName", from.name, "userId", to.id, "groupId", school.number,
                    "content", content, "status", "1", "createTime", now, "modifyTime", now));
        }
    }
}
