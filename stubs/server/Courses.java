package server;

import static server.BackendServer.failure;
import static server.BackendServer.map;
import static server.BackendServer.ok;
import static server.BackendServer.string;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend stand-in's courses, which the server's staff enter. The course tree: top categories
 * of kind "5" (held by Categories), their children of kind "7" and "8"; a catalogue (kind "8") has
 * a course group of type "12" that its users join, and its courses (kind "9"). A course holds
 * materials (subjects) of type 0 or 1, each with a file; users look at them, rate, collect and
 * comment on them. Replies to a subject or to a college resource are kept here too.
 */
public final class Courses {

    private static final int PAGE = 20;

    /** A node of the course tree. */
    public static final class Category {
        public final long id;
        public final String kind;
        public final long parent;
        public final String name;
        /** A catalogue's course group, which its users join. */
        public volatile Groups.Group group;

        Category(long id, String kind, long parent, String name) {
            this.id = id;
            this.kind = kind;
            this.parent = parent;
            this.name = name;
        }
    }

    /** A material of a course: its type (0 or 1), text and file, and what each user did with it. */
    public static final class Subject {
        public final long id;
        /** The id of its file's row in the app's attachments. */
        public final long mediaId;
        public final Category course;
        public final int type;
        public final String content;
        public final User from;
        public final String fileId;
        public final String fileName;
        public final long size;
        public final long createTime = System.currentTimeMillis();
        public final Set<Long> looks = ConcurrentHashMap.newKeySet();
        public final Set<Long> collects = ConcurrentHashMap.newKeySet();
        public final Map<Long, Integer> scores = new ConcurrentHashMap<Long, Integer>();

        Subject(long id, long mediaId, Category course, int type, String content, User from, String fileId, String fileName, long size) {
            this.id = id;
            this.mediaId = mediaId;
            this.course = course;
            this.type = type;
            this.content = content;
            this.from = from;
            this.fileId = fileId;
            this.fileName = fileName;
            this.size = size;
        }
    }

    private final BackendServer server;
    private final Map<Long, Category> categories = new ConcurrentHashMap<Long, Category>();
    private final List<Subject> subjects = new CopyOnWriteArrayList<Subject>();
    /** Replies by the id of what they answer, oldest first. */
    private final Map<Long, List<Map<String, Object>>> replies = new ConcurrentHashMap<Long, List<Map<String, Object>>>();

    Courses(BackendServer server) {
        this.server = server;
        server.route("GET", "/rest/category/query/child/{}.json", call ->
                ok("categorys", children(Long.parseLong(call.param(0))), "ts", System.currentTimeMillis()));
        server.route("GET", "/rest/category/query/9.json", call -> {
            Category catalogue = categories.get(Long.parseLong(call.query("groupId")));
            Groups.Member m = catalogue != null && catalogue.group != null ? catalogue.group.member(call.user) : null;
            return ok("categorys", catalogue != null ? children(catalogue.id) : List.of(), "isJoin", m != null ? 1 : 0,
                    "relations", m != null ? List.of(server.groups.relation(m)) : List.of(), "ts", System.currentTimeMillis());
        });
        server.route("POST", "/rest/subject/manager/user.json", call -> {
            if (call.user == null) {
                return failure(3, "登录已失效，请重新登录");
            }
            List<Object> groups = new ArrayList<Object>();
            List<Object> relations = new ArrayList<Object>();
            for (JsonElement e : call.json().getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Groups.Member m;
                if (o.has("id")) {
                    m = server.groups.relation(o.get("id").getAsLong());
                    if (m == null || m.user != call.user) {
                        return failure(2, "没有加入该课程");
                    }
                    m.status = "d";
                } else {
                    Category catalogue = categories.get(Long.parseLong(string(o, "versionId")));
                    if (catalogue == null || catalogue.group == null) {
                        return failure(2, "该课程不存在");
                    }
                    m = server.groups.addMember(catalogue.group, call.user, "2", "4");
                }
                server.groups.changed(m.group);
                Map<String, Object> g = server.groups.group(m.group);
                g.put("status", m.status);
                g.put("flag", m.status);
                groups.add(g);
                relations.add(server.groups.relation(m));
            }
            return ok("groups", groups, "relations", relations);
        });
        server.route("POST", "/rest/subject/query.json", call -> {
            JsonObject q = call.json().getAsJsonArray().get(0).getAsJsonObject();
            long courseId = q.get("courseId").getAsLong();
            int type = q.get("type").getAsInt();
            List<Subject> list = new ArrayList<Subject>();
            for (int i = subjects.size() - 1; i >= 0; i--) {
                Subject s = subjects.get(i);
                if (s.course.id == courseId && (type == 2 ? s.from == call.user || s.collects.contains(call.user.id) : s.type == type)) {
                    list.add(s);
                }
            }
            int from = q.has("page") ? Math.min(q.get("page").getAsInt(), list.size()) : 0;
            List<Object> page = new ArrayList<Object>();
            for (Subject s : list.subList(from, Math.min(list.size(), from + PAGE))) {
                page.add(subject(s, call.user, type));
            }
            return ok("subjects", page, "page", from + PAGE < list.size() ? from + PAGE : null);
        });
        server.route("POST", "/rest/subject/look.json", call -> feedback(call, (s, o) -> s.looks.add(call.user.id)));
        server.route("POST", "/rest/subject/score.json", call -> feedback(call, (s, o) -> s.scores.put(call.user.id, o.get("score").getAsInt())));
        server.route("POST", "/rest/subject/collect.json", call -> feedback(call, (s, o) -> {
            if (o.get("isCollect").getAsInt() == 1) {
                s.collects.add(call.user.id);
            } else {
                s.collects.remove(call.user.id);
            }
        }));
        server.route("GET", "/rest/reply/list/subject/{}.json", call -> {
            List<Map<String, Object>> all = replies.getOrDefault(Long.parseLong(call.param(0)), List.of());
            long before = call.query("ts") != null && !"0".equals(call.query("ts")) ? Long.parseLong(call.query("ts")) : Long.MAX_VALUE;
            List<Object> list = new ArrayList<Object>();
            for (int i = all.size() - 1; i >= 0 && list.size() < PAGE; i--) {
                if (BackendServer.millis((String) all.get(i).get("createTime")) < before) {
                    list.add(all.get(i));
                }
            }
            return ok("replys", list);
        });
        server.route("POST", "/rest/reply/add/course.json", call -> {
            if (call.user == null) {
                return failure(3, "登录已失效，请重新登录");
            }
            List<Object> list = new ArrayList<Object>();
            for (JsonElement e : call.json().getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("id")) {
                    for (List<Map<String, Object>> rs : replies.values()) {
                        for (Map<String, Object> r : rs) {
                            if (r.get("id").equals(o.get("id").getAsLong()) && r.get("fromUserId").equals(call.user.id)) {
                                r.put("status", "d");
                                list.add(r);
                            }
                        }
                    }
                    continue;
                }
                String content = string(o, "content");
                if (content == null || content.trim().isEmpty()) {
                    return failure(2, "回复内容不能为空");
                }
                long parent = o.get("parentId").getAsLong();
                // The one answered, when it is not the sender.
                long to = o.has("userId") ? o.get("userId").getAsLong() : call.user.id;
                list.add(reply(parent, call.user, content, to != call.user.id ? to : null,
                        to != call.user.id ? string(o, "userName") : null, string(o, "refId"), string(o, "extension")));
            }
            return ok("replys", list);
        });
    }

    /** Adds a node of the course tree under its parent (none for the top, kind "5"); a catalogue gets the teacher's course group. */
    public Category addCategory(User teacher, String kind, Category parent, String name) {
        long id = parent == null ? server.categories.add(kind, name, null) : server.newId();
        Category c = new Category(id, kind, parent == null ? 0 : parent.id, name);
        if ("8".equals(kind)) {
            c.group = server.groups.addGroup(teacher, name, "12");
        }
        categories.put(id, c);
        return c;
    }

    /** Adds a material to a course, from a user, with a file of that name and text. */
    public Subject addSubject(Category course, User from, int type, String content, String fileName, String fileText) {
        byte[] bytes = fileText.getBytes(StandardCharsets.UTF_8);
        String fileId = server.files.add(new Files.StoredFile(fileName, "application/octet-stream", bytes));
        Subject s = new Subject(server.newId(), server.newId(), course, type, content, from, fileId, fileName, bytes.length);
        subjects.add(s);
        return s;
    }

    /** Adds a reply from a user to what has this id. */
    public void addReply(long parent, User from, String content) {
        reply(parent, from, content, null, null, null, null);
    }

    /** Stores and gives a reply from a user to what has this id, answering the user to (named toName) or none. */
    private Map<String, Object> reply(long parent, User from, String content, Long to, String toName, String refId,
                                      String extension) {
        Map<String, Object> r = map("id", server.newId(), "parentId", parent, "content", content,
                "fromUserId", from.id, "fromUserName", from.name, "fromUserAvatar", from.avatar,
                "userId", to, "userName", toName, "refId", refId, "extension", extension,
                "createTime", BackendServer.time(System.currentTimeMillis()), "status", "1");
        replies.computeIfAbsent(parent, k -> new CopyOnWriteArrayList<Map<String, Object>>()).add(r);
        return r;
    }

    /** The replies to what has this id, oldest first. */
    public List<Map<String, Object>> replies(long id) {
        return replies.getOrDefault(id, List.of());
    }

    /** How many replies to what has this id stand (not deleted). */
    long replyCount(long id) {
        return replies(id).stream().filter(r -> !"d".equals(r.get("status"))).count();
    }

    private List<Object> children(long parent) {
        List<Object> list = new ArrayList<Object>();
        for (Category c : categories.values()) {
            if (c.parent == parent) {
                list.add(map("id", c.id, "name", c.name, "type", c.kind, "parentId", String.valueOf(parent), "status", "1"));
            }
        }
        list.sort((a, b) -> Long.compare((Long) ((Map<?, ?>) a).get("id"), (Long) ((Map<?, ?>) b).get("id")));
        return list;
    }

    /** A look, rating or collect on a subject by the caller: the subject as it is now. */
    private Object feedback(BackendServer.Call call, java.util.function.BiConsumer<Subject, JsonObject> change) {
        if (call.user == null) {
            return failure(3, "登录已失效，请重新登录");
        }
        List<Object> list = new ArrayList<Object>();
        for (JsonElement e : call.json().getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Subject s = null;
            for (Subject each : subjects) {
                s = String.valueOf(each.id).equals(string(o, "msgId")) ? each : s;
            }
            if (s == null) {
                return failure(2, "该课程不存在");
            }
            change.accept(s, o);
            list.add(subject(s, call.user, s.type));
        }
        return ok("subjects", list);
    }

    private Map<String, Object> subject(Subject s, User user, int type) {
        int total = 0;
        for (int score : s.scores.values()) {
            total += score;
        }
        String time = BackendServer.time(s.createTime);
        return map("id", s.id, "courseId", s.course.id, "courseName", s.course.name, "type", String.valueOf(type),
                "name", s.content, "content", s.content, "status", "1", "createTime", time, "modifyTime", time,
                "fromUserId", s.from.id, "fromUserName", s.from.name,
                "score", s.scores.isEmpty() ? 0 : total / s.scores.size(), "isScore", s.scores.containsKey(user.id) ? 1 : 0,
                "isLook", s.looks.contains(user.id) ? 1 : 0, "isCollect", s.collects.contains(user.id) ? 1 : 0,
                "lookCount", s.looks.size(), "collectCount", s.collects.size(), "reviewCount", s.scores.size(),
                "replyCount", replyCount(s.id),
                "medias", List.of(map("id", s.mediaId, "msgId", s.id, "type", "file", "fileId", s.fileId,
                        "fileName", s.fileName, "size", String.valueOf(s.size), "status", "1", "createTime", time)));
    }
}
