package server;

import static server.BackendServer.failure;
import static server.BackendServer.map;
import static server.BackendServer.ok;
import static server.BackendServer.string;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend stand-in's group messages (the cards of a group's feed): a member posts one, the
 * other members get it pushed, and the feed's query (/rest/message/query/optimize.json) gives a
 * page of them, newest first. A video among its files reports how long each user watched it.
 */
public final class Messages {

    /** A page of the feed. */
    private static final int PAGE = 20;

    /** A message that a member posted to a group. */
    public static final class Message {
        public final long id;
        public final Groups.Group group;
        public final User sender;
        public final String type;
        public final String content;
        public final long createTime;
        /** The ids of its pictures and files on the file server. */
        public final List<String> photos;

        Message(long id, Groups.Group group, User sender, String type, String content, long createTime, List<String> photos) {
            this.id = id;
            this.group = group;
            this.sender = sender;
            this.type = type;
            this.content = content;
            this.createTime = createTime;
            this.photos = photos;
        }
    }

    private final BackendServer server;
    private final List<Message> messages = new CopyOnWriteArrayList<Message>();
    /** How long each user watched each video: "userId/mediaId" to milliseconds. */
    private final Map<String, Long> watchTimes = new ConcurrentHashMap<String, Long>();

    Messages(BackendServer server) {
        this.server = server;
        server.route("POST", "/rest/message/query/optimize.json", call -> {
            JsonObject o = call.object();
            Groups.Group g = server.groups.find(string(o, "groupId"));
            if (g == null || call.user == null || g.member(call.user) == null) {
                return failure(3, "无权查看该群消息");
            }
            long before = "up".equals(string(o, "extensionType")) ? millis(string(o, "createTime")) : Long.MAX_VALUE;
            List<Object> page = new ArrayList<Object>();
            for (int i = messages.size() - 1; i >= 0 && page.size() < PAGE; i--) {
                Message m = messages.get(i);
                if (m.group == g && m.createTime < before) {
                    page.add(json(m));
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

    /** How long the user watched the video of this media id, or null. */
    public Long watchTime(User user, String mediaId) {
        return watchTimes.get(user.id + "/" + mediaId);
    }

    /** The member posts a message, with pictures of the file server, to the group; the other members get it pushed. */
    public Message post(User sender, Groups.Group g, String type, String content, String... photos) {
        Message m = new Message(server.newId(), g, sender, type, content, System.currentTimeMillis(), List.of(photos));
        messages.add(m);
        for (Groups.Member member : g.current()) {
            if (member.user != sender) {
                server.push(member.user, json(m));
            }
        }
        return m;
    }

    private Map<String, Object> json(Message m) {
        String time = BackendServer.time(m.createTime);
        List<Object> medias = new ArrayList<Object>();
        for (String photo : m.photos) {
            Files.StoredFile file = server.files.get(photo);
            medias.add(map("id", Long.parseLong(photo), "msgId", m.id,
                    "type", file.contentType.startsWith("image/") ? "photo" : "file", "fileId", photo,
                    "fileName", file.name, "size", String.valueOf(file.bytes.length), "createTime", time));
        }
        return map("medias", medias, "id", m.id, "groupId", m.group.number, "groupName", m.group.name, "type", m.type,
                "content", m.content, "userId", m.sender.id, "fromUserId", m.sender.id,
                "fromUserName", m.sender.name, "fromUserAvatar", m.sender.avatar, "status", "1",
                "createTime", time, "modifyTime", time);
    }

    private static long millis(String time) {
        try {
            return time == null ? Long.MAX_VALUE
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }
}
