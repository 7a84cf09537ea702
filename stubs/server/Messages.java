package server;

import static server.BackendServer.failure;
import static server.BackendServer.map;
import static server.BackendServer.ok;
import static server.BackendServer.string;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend stand-in's messages: chats between two users ("1009"), in a group ("1008") and in a
 * school mailbox's conversation between a letter's writer and the mailbox's receivers ("1038"), sent
 * over /rest/im/chat.json, held in sessions, answered to the sender and pushed to the other side;
 * private remarks on people (nicknames); and group messages that members post: their notice is pushed
 * to the other members and the message fetched by id, or the card itself is pushed; the feed's query
 * (/rest/message/query/optimize.json) gives a page of them, newest first, and a delete receipt takes
 * one back. A post that a member's phone publishes (/rest/message/add.json) is held as sent, and its
 * topics are offered when the next post picks one. A video among a message's files reports how long
 * each user watched it.
 */
public final class Messages {

    /** A chat message as the server holds it; to is null in a group chat. */
    public static final class Chat {
        public final long id;
        public final long session;
        public final String type;
        public final User from;
        public final User to;
        public final Groups.Group group;
        public final String groupId;
        public final String content;
        public final List<Map<String, Object>> medias = new ArrayList<Map<String, Object>>();
        public final List<String> notify = new ArrayList<String>();
        public final long time = System.currentTimeMillis();
        /** "1", or "d" once revoked. */
        public volatile String status = "1";

        Chat(long id, long session, String type, User from, User to, Groups.Group group, String groupId, String content) {
            this.id = id;
            this.session = session;
            this.type = type;
            this.from = from;
            this.to = to;
            this.group = group;
            this.groupId = groupId;
            this.content = content;
        }
    }

    /** Reads what a phone sent as the plain values that the server's own items hold (whole numbers as Long). */
    private static final Gson PLAIN = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /** A page of a group's feed. */
    private static final int PAGE = 20;

    /** A group message as the server holds it: the item that the phones read. */
    static final class Post {
        final long id;
        final Groups.Group group;
        final long time;
        final Map<String, Object> item;
        /** Those whom its notice was pushed to, who may read it beside its group's members. */
        final Set<User> readers = ConcurrentHashMap.newKeySet();

        Post(long id, Groups.Group group, long time, Map<String, Object> item) {
            this.id = id;
            this.group = group;
            this.time = time;
            this.item = item;
        }

        /** Whether the user may read it: a member of its group, or one it was pushed to (a member of a class it names). */
        boolean readable(User user) {
            return user != null && (group.member(user) != null || readers.contains(user));
        }
    }

    private final BackendServer server;
    /** Session ids by "1009/<smaller user id>/<larger user id>", "1008/<group number>" or {@link #mailbox}. */
    private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();
    private final List<Chat> chats = new CopyOnWriteArrayList<Chat>();
    /** Remarks by "<operator id>/<person id>". */
    private final Map<String, String> nicknames = new ConcurrentHashMap<String, String>();
    /** Group messages, oldest first. */
    private final List<Post> posts = new CopyOnWriteArrayList<Post>();
    /** How long each user watched each video: "userId/mediaId" to milliseconds. */
    private final Map<String, Long> watchTimes = new ConcurrentHashMap<String, Long>();

    Messages(BackendServer server) {
        this.server = server;
        server.route("POST", "/rest/im/chat.json", call ->
                call.user == null ? failure(3, "登录已失效，请重新登录") : chat(call.user, call.object()));
        server.route("POST", "/rest/user/query/nickname.json", call -> {
            JsonObject o = call.object().getAsJsonObject("userNickname");
            String person = string(o, "userId");
            return ok("userNickname", map("userId", Long.valueOf(person),
                    "nickname", nicknames.get(string(o, "operatorId") + "/" + person)));
        });
        server.route("POST", "/rest/user/modify/nickname.json", call -> {
            JsonObject o = call.object().getAsJsonObject("userNickname");
            String nickname = string(o, "nickname");
            if (call.user == null || !String.valueOf(call.user.id).equals(string(o, "operatorId"))) {
                return failure(3, "登录已失效，请重新登录");
            }
            if (nickname == null || nickname.trim().isEmpty() || server.user(o.get("userId").getAsLong()) == null) {
                return failure(2, "备注名不能为空");
            }
            nicknames.put(call.user.id + "/" + string(o, "userId"), nickname.trim());
            return ok();
        });
        server.route("POST", "/rest/message/add.json", call ->
                call.user == null ? failure(3, "登录已失效，请重新登录") : add(call.user, call.object()));
        server.route("POST", "/rest/message/query.json", call -> {
            JsonObject o = call.object();
            Post post = o.has("id") ? post(o.get("id").getAsLong()) : null;
            if (post == null || call.user == null || post.group.member(call.user) == null) {
                return failure(2, "该消息不存在");
            }
            return ok("messages", List.of(post.item));
        });
        server.route("POST", "/rest/message/query/optimize.json", call -> {
            JsonObject o = call.object();
            Groups.Group g = server.groups.find(string(o, "groupId"));
            if (g == null || call.user == null || g.member(call.user) == null) {
                return failure(3, "无权查看该群消息");
            }
            long before = "up".equals(string(o, "extensionType")) && o.has("createTime")
                    ? BackendServer.millis(string(o, "createTime")) : Long.MAX_VALUE;
            List<Object> page = new ArrayList<Object>();
            for (int i = posts.size() - 1; i >= 0 && page.size() < PAGE; i--) {
                Post p = posts.get(i);
                if (p.group == g && p.time < before) {
                    page.add(p.item);
                }
            }
            return ok("messages", page);
        });
        server.route("POST", "/rest/universitysubject/modify/watchtime.json", call -> {
            for (JsonElement e : call.json().getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                if (call.user == null || call.user.id != o.get("userId").getAsLong()) {
                    return failure(3, "登录已失效，请重新登录");
                }
                watchTimes.put(call.user.id + "/" + string(o, "mediaId"), o.get("watchTime").getAsLong());
            }
            return ok();
        });
    }

    /**
     * A chat that the user's phone sends, as the endpoint gets it: a new message to a person or a
     * group, or the revoke (internalAction "d") of one. The sender gets the session and the message
     * back, and the other side gets them pushed.
     */
    public Map<String, Object> chat(User from, JsonObject o) {
        if ("d".equals(string(o, "internalAction"))) {
            return revoke(from, o.has("id") ? o.get("id").getAsLong() : 0);
        }
        String type = string(o, "type");
        String groupId = string(o, "groupId");
        Groups.Group g = server.groups.find(groupId);
        User to = null;
        String key;
        if ("1009".equals(type)) {
            to = o.has("userId") ? server.user(o.get("userId").getAsLong()) : null;
            if (to == null || to == from) {
                return failure(2, "该用户不存在");
            }
            key = "1009/" + Math.min(from.id, to.id) + "/" + Math.max(from.id, to.id);
        } else if ("1008".equals(type)) {
            if (g == null || g.member(from) == null) {
                return failure(3, "你不在该群中");
            }
            key = "1008/" + g.number;
        } else if ("1038".equals(type)) {
            // A mailbox conversation: a letter's writer and the school's mailbox receivers, either side writing.
            to = o.has("userId") ? server.user(o.get("userId").getAsLong()) : null;
            List<User> receivers = g != null ? server.feeds.receivers(g) : List.of();
            if (to == null || to == from || !receivers.contains(from) && !receivers.contains(to)) {
                return failure(2, "该用户不存在");
            }
            key = mailbox(g, receivers.contains(from) ? to : from);
        } else {
            return failure(2, "不支持的消息类型");
        }
        String content = string(o, "content");
        List<Map<String, Object>> medias = new ArrayList<Map<String, Object>>();
        if (o.has("medias")) {
            for (JsonElement e : o.getAsJsonArray("medias")) {
                JsonObject m = e.getAsJsonObject();
                if (server.files.get(string(m, "fileId")) == null) {
                    return failure(2, "文件不存在");
                }
                medias.add(map("id", server.newId(), "type", string(m, "type"), "fileId", string(m, "fileId"),
                        "fileName", string(m, "fileName"), "size", string(m, "size"), "remark", string(m, "remark")));
            }
        }
        if ((content == null || content.trim().isEmpty()) && medias.isEmpty()) {
            return failure(2, "消息不能为空");
        }
        Chat chat = new Chat(server.newId(), session(key), type, from, to, g,
                groupId, content);
        for (Map<String, Object> m : medias) {
            m.put("msgId", chat.id);
            m.put("createTime", BackendServer.time(chat.time));
            chat.medias.add(m);
        }
        if (o.has("notify")) {
            o.getAsJsonArray("notify").forEach(e -> chat.notify.add(e.getAsString()));
        }
        chats.add(chat);
        Object[] items = {session(chat), item(chat, string(o, "refId"))};
        for (User user : others(chat)) {
            server.push(user, items);
        }
        return ok("messages", items);
    }

    /** The sender, or a manager of the group chat, takes a message back on every phone. */
    private Map<String, Object> revoke(User by, long id) {
        Chat chat = find(id);
        if (chat == null || "d".equals(chat.status)) {
            return failure(2, "该消息不存在");
        }
        Groups.Member m = "1008".equals(chat.type) ? chat.group.member(by) : null;
        if (chat.from != by && (m == null || !"1".equals(m.type))) {
            return failure(3, "无权撤回该消息");
        }
        chat.status = "d";
        Map<String, Object> item = item(chat, null);
        item.put("internalAction", "d");
        for (User user : others(chat)) {
            server.push(user, item);
        }
        if (chat.from != by) {
            server.push(chat.from, item);
        }
        return ok("messages", List.of(item));
    }

    /** The session of the conversation with this key, made on its first message. */
    long session(String key) {
        return sessions.computeIfAbsent(key, k -> server.newId());
    }

    /** The key of the mailbox conversation between the school's receivers and a letter's writer. */
    static String mailbox(Groups.Group school, User writer) {
        return "1038/" + school.number + "/" + writer.id;
    }

    /** The second phone's part: the user sends a text to a person (to) or, with to null, in the group. */
    public Map<String, Object> sendText(User from, User to, Groups.Group g, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("type", to != null ? "1009" : "1008");
        if (to != null) {
            o.addProperty("userId", to.id);
        }
        o.addProperty("groupId", g != null ? g.number : null);
        o.addProperty("content", text);
        o.addProperty("refId", UUID.randomUUID().toString());
        return chat(from, o);
    }

    /** The chat messages held, oldest first. */
    public List<Chat> chats() {
        return chats;
    }

    /** The chat with this id, or null. */
    public Chat find(long id) {
        for (Chat chat : chats) {
            if (chat.id == id) {
                return chat;
            }
        }
        return null;
    }

    /** The remark that the operator gave the person, or null. */
    public String nickname(User operator, User person) {
        return nicknames.get(operator.id + "/" + person.id);
    }

    /**
     * A member posts a group message: it is held, and its notice (type "1", which names it as its
     * parent) is pushed to the other members, whose phones then fetch it by id.
     */
    public long post(User from, Groups.Group g, String type, String title, String content) {
        Post post = hold(from, g, type, title, content);
        notice(post, from, null);
        return post.id;
    }

    /**
     * A member's phone publishes a group message (/rest/message/add.json): it is held for the group
     * as it was sent, less the phone's own refId, with the server's id, sender and times; the sender
     * gets it back and the other members its notice.
     */
    public Map<String, Object> add(User from, JsonObject o) {
        Groups.Group g = server.groups.find(string(o, "groupId"));
        if (g == null || g.member(from) == null) {
            return failure(3, "你不在该群中");
        }
        Post post = newPost(from, g, string(o, "type"), null, null);
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            post.item.putIfAbsent(e.getKey(), PLAIN.fromJson(e.getValue(), Object.class));
        }
        post.item.remove("refId");
        // A place is held as the server's own: with its id, its message's id and its status.
        @SuppressWarnings("unchecked")
        Map<String, Object> position = (Map<String, Object>) post.item.get("position");
        if (position != null) {
            position.putAll(map("id", server.newId(), "msgId", post.id, "status", "1"));
        }
        if (o.has("medias")) {
            List<Object> medias = new ArrayList<Object>();
            for (JsonElement e : o.getAsJsonArray("medias")) {
                JsonObject m = e.getAsJsonObject();
                if (server.files.get(string(m, "fileId")) == null) {
                    return failure(2, "文件不存在");
                }
                medias.add(map("id", server.newId(), "msgId", post.id, "type", string(m, "type"),
                        "fileId", string(m, "fileId"), "fileName", string(m, "fileName"), "size", string(m, "size"),
                        "remark", string(m, "remark"), "createTime", post.item.get("createTime")));
            }
            post.item.put("medias", medias);
        }
        // A post to some (selectType "1", or private) reaches the people and the classes it names.
        boolean some = ("1".equals(string(o, "selectType")) || "1".equals(string(o, "isPrivate"))) && o.has("toUsers");
        List<User> to = some ? new ArrayList<User>() : null;
        if (some) {
            for (JsonElement e : o.getAsJsonArray("toUsers")) {
                JsonObject u = e.getAsJsonObject();
                if (u.has("userId")) {
                    to.add(server.user(u.get("userId").getAsLong()));
                } else {
                    server.groups.byId(u.get("id").getAsLong()).current().forEach(m -> to.add(m.user));
                }
            }
        }
        if ("1034".equals(string(o, "type")) && o.has("times")) {
            post.item.put("orgName", server.schedules.weekLogLinks(post.item));
        }
        posts.add(post);
        notice(post, from, to);
        if ("1019".equals(string(o, "type"))) {
            server.feeds.letter(from, g, string(o, "content"));
        }
        return ok("messages", List.of(post.item));
    }

    /**
     * The notice of a post (type "1", which names it as its parent) goes to the users it is for, or
     * with to null to the group's other members.
     */
    private void notice(Post post, User from, List<User> to) {
        Object title = post.item.get("title");
        String now = BackendServer.time(post.time);
        Map<String, Object> notice = map("id", server.newId(), "type", "1", "parentId", post.id,
                "groupId", post.group.number, "title", post.group.name,
                "content", title != null ? title : post.item.get("content"), "fromUserId", from.id,
                "fromUserName", from.name, "extension", "1", "createTime", now, "modifyTime", now);
        Set<User> users = new LinkedHashSet<User>();
        if (to == null) {
            post.group.current().forEach(m -> users.add(m.user));
        }
        users.addAll(to != null ? to : List.of());
        users.remove(from);
        post.readers.addAll(users);
        users.forEach(user -> server.push(user, notice));
    }

    /**
     * A member posts a card with pictures and files of the file server to the group: the other members
     * get the card itself pushed. Gives its id.
     */
    public long postCard(User from, Groups.Group g, String type, String content, String... files) {
        Post post = hold(from, g, type, null, content);
        List<Object> medias = new ArrayList<Object>();
        for (String id : files) {
            Files.StoredFile file = server.files.get(id);
            medias.add(map("id", Long.parseLong(id), "msgId", post.id,
                    "type", file.contentType.startsWith("image/") ? "photo" : "file", "fileId", id,
                    "fileName", file.name, "size", String.valueOf(file.bytes.length),
                    "createTime", post.item.get("createTime")));
        }
        post.item.put("medias", medias);
        for (Groups.Member m : g.current()) {
            if (m.user != from) {
                server.push(m.user, post.item);
            }
        }
        return post.id;
    }

    Post hold(User from, Groups.Group g, String type, String title, String content) {
        Post post = newPost(from, g, type, title, content);
        posts.add(post);
        return post;
    }

    /** A post as the server makes it, not yet held (so not yet seen by the feeds). */
    private Post newPost(User from, Groups.Group g, String type, String title, String content) {
        long id = server.newId();
        long time = System.currentTimeMillis();
        String now = BackendServer.time(time);
        Post post = new Post(id, g, time, map("id", id, "type", type, "groupId", g.number, "groupName", g.name,
                "title", title, "content", content, "userId", from.id, "fromUserId", from.id,
                "fromUserName", from.name, "fromUserAvatar", from.avatar, "status", "1",
                "createTime", now, "modifyTime", now));
        return post;
    }

    /** The posts of the group, oldest first, each as the JSON that the phones read. */
    public List<String> posts(Groups.Group g) {
        List<String> list = new ArrayList<String>();
        for (Post p : posts) {
            if (p.group == g) {
                list.add(server.toJson(p.item));
            }
        }
        return list;
    }

    /** The group message with this id, or null. */
    Post post(long id) {
        for (Post p : posts) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    /** The items of the group's messages, newest first, as the phones read them. */
    List<Map<String, Object>> items(Groups.Group g) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (posts.get(i).group == g) {
                list.add(posts.get(i).item);
            }
        }
        return list;
    }

    /** How long the user watched the video of this media id, or null. */
    public Long watchTime(User user, String mediaId) {
        return watchTimes.get(user.id + "/" + mediaId);
    }

    /** The poster deletes a group message: the other members get its delete receipt (type "3"). */
    public void deletePost(User by, long id) {
        Post post = post(id);
        if (post == null || !Long.valueOf(by.id).equals(post.item.get("fromUserId"))) {
            throw new IllegalArgumentException("not a message of " + by.name + ": " + id);
        }
        posts.remove(post);
        for (Groups.Member m : post.group.current()) {
            if (m.user != by) {
                server.push(m.user, map("type", "3", "groupId", post.group.number, "parentId", id, "originalId", id));
            }
        }
    }

    /** The server's staff announce something to the members of a group (type "9000"). */
    public long announce(Groups.Group g, String title, String content) {
        long id = server.newId();
        String now = BackendServer.time(System.currentTimeMillis());
        Map<String, Object> item = map("id", id, "type", "9000", "groupId", g.number, "title", title,
                "content", content, "status", "1", "startTime", now, "createTime", now, "modifyTime", now);
        for (Groups.Member m : g.current()) {
            server.push(m.user, item);
        }
        return id;
    }

    /** Who gets a chat pushed: the person (and in a mailbox conversation the other receivers), or the group's other members. */
    private List<User> others(Chat chat) {
        List<User> users = new ArrayList<User>();
        if (chat.to != null) {
            users.add(chat.to);
            if ("1038".equals(chat.type)) {
                server.feeds.receivers(chat.group).stream().filter(u -> u != chat.from && u != chat.to).forEach(users::add);
            }
        } else {
            for (Groups.Member m : chat.group.current()) {
                if (m.user != chat.from) {
                    users.add(m.user);
                }
            }
        }
        return users;
    }

    /** The session summary, one shape for both sides: each phone takes the other user (or the group) from it. */
    private Map<String, Object> session(Chat chat) {
        String now = BackendServer.time(chat.time);
        if (chat.to == null) {
            return map("type", "1008", "id", chat.session, "groupId", chat.group.number, "userName", chat.group.name,
                    "userAvatar", chat.group.logo, "createTime", now, "modifyTime", now);
        }
        // A mailbox conversation reads as the writer's (userId) with a receiver, whichever side wrote.
        boolean turned = "1038".equals(chat.type) && !server.feeds.receivers(chat.group).contains(chat.from);
        User user = turned ? chat.from : chat.to;
        User other = turned ? chat.to : chat.from;
        return map("type", chat.type, "id", chat.session, "userId", user.id, "userName", user.name,
                "userAvatar", user.avatar, "fromUserId", other.id, "fromUserName", other.name,
                "fromUserAvatar", other.avatar, "groupId", chat.groupId, "createTime", now, "modifyTime", now);
    }

    /** The chat message as the phones read it (type "3003"), with the sender's refId when given. */
    private Map<String, Object> item(Chat chat, String refId) {
        String now = BackendServer.time(chat.time);
        Map<String, Object> item = map("type", "3003", "extensionType", chat.type, "id", chat.id,
                "parentId", chat.session, "refId", refId, "fromUserId", chat.from.id, "fromUserName", chat.from.name,
                "fromUserAvatar", chat.from.avatar, "userId", chat.to != null ? chat.to.id : null,
                "groupId", chat.groupId, "content", chat.content, "status", chat.status,
                "createTime", now, "modifyTime", BackendServer.time(System.currentTimeMillis()));
        if (!chat.medias.isEmpty()) {
            item.put("medias", chat.medias);
        }
        if (!chat.notify.isEmpty()) {
            item.put("notify", chat.notify);
        }
        return item;
    }
}
