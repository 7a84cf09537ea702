package server;

import static server.BackendServer.failure;
import static server.BackendServer.map;
import static server.BackendServer.ok;
import static server.BackendServer.string;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The backend stand-in's groups: groups and classes, their members and roles. A user's phone learns
 * that its groups changed by the push item {"type":"4"}, and then asks for them all
 * (/rest/group/query/user/{u}.json); the item goes to each member whose groups change, and to each
 * client that connects.
 */
public final class Groups {

    /** A group or class; number is what users type and messages name, id the server's key. */
    public static final class Group {
        public final long id;
        public final String number;
        public volatile String name;
        /** "1" a group, "2" a class, "5" a school. */
        public volatile String type;
        public volatile String logo;
        public volatile String description;
        public final long creator;
        public final long createTime = System.currentTimeMillis();
        public final List<Member> members = new CopyOnWriteArrayList<Member>();

        Group(long id, String number, String name, String type, long creator) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.type = type;
            this.creator = creator;
        }

        /** The members who have not left, in the order they came. */
        public List<Member> current() {
            List<Member> list = new ArrayList<Member>();
            for (Member m : members) {
                if (!"d".equals(m.status)) {
                    list.add(m);
                }
            }
            return list;
        }

        /** The user's current membership, or null. */
        public Member member(User user) {
            for (Member m : current()) {
                if (m.user == user) {
                    return m;
                }
            }
            return null;
        }
    }

    /** A user's place in a group: type "1" a manager, "2" a member; userType "2" teacher, "3" parent, "4" student. */
    public static final class Member {
        public final long id;
        public final Group group;
        public final User user;
        public volatile String type;
        public volatile String userType;
        public volatile String status = "1";

        Member(long id, Group group, User user, String type, String userType) {
            this.id = id;
            this.group = group;
            this.user = user;
            this.type = type;
            this.userType = userType;
        }
    }

    private final BackendServer server;
    private final AtomicLong numbers = new AtomicLong(8000000);
    private final Map<String, Group> byNumber = new ConcurrentHashMap<String, Group>();

    Groups(BackendServer server) {
        this.server = server;
        server.route("GET", "/rest/group/query/user/{}.json", call -> {
            User user = server.user(Long.parseLong(call.param(0)));
            List<Object> groups = new ArrayList<Object>();
            List<Object> relations = new ArrayList<Object>();
            for (Group g : byNumber.values()) {
                Member m = user != null ? g.member(user) : null;
                if (m != null) {
                    groups.add(group(g));
                    relations.add(relation(m));
                }
            }
            return ok("groups", groups, "relations", relations, "ts", System.currentTimeMillis());
        });
        server.route("POST", "/rest/group/add.json", this::addGroups);
        server.onConnect(this::tell);
    }

    /** Groups: one without an id is made by the caller; one with an id changes the fields given, by a manager. */
    private Object addGroups(BackendServer.Call call) {
        if (call.user == null) {
            return failure(3, "登录已失效，请重新登录");
        }
        List<Object> groups = new ArrayList<Object>();
        List<Object> relations = new ArrayList<Object>();
        for (JsonElement e : call.object().getAsJsonArray("groups")) {
            JsonObject o = e.getAsJsonObject();
            Group g;
            if (!o.has("id")) {
                String name = string(o, "name");
                if (name == null || name.trim().isEmpty()) {
                    return failure(2, "群名称不能为空");
                }
                g = addGroup(call.user, name.trim(), o.has("type") ? string(o, "type") : "1");
            } else {
                g = byId(o.get("id").getAsLong());
                Member m = g != null ? g.member(call.user) : null;
                if (m == null || !"1".equals(m.type)) {
                    return failure(3, "无权修改该群");
                }
            }
            if (o.has("name")) {
                g.name = string(o, "name");
            }
            if (o.has("logo")) {
                g.logo = string(o, "logo");
            }
            if (o.has("description")) {
                g.description = string(o, "description");
            }
            changed(g);
            groups.add(group(g));
            relations.add(relation(g.member(call.user)));
        }
        return ok("groups", groups, "relations", relations);
    }

    /** Makes a group (type "1") or class (type "2") of which the creator is the manager. */
    public Group addGroup(User creator, String name, String type) {
        Group g = new Group(server.newId(), String.valueOf(numbers.incrementAndGet()), name, type, creator.id);
        byNumber.put(g.number, g);
        addMember(g, creator, "1", "2");
        return g;
    }

    /** The group with this id, or null. */
    public Group byId(long id) {
        for (Group g : byNumber.values()) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    /** The group with this number, or null. */
    public Group find(String number) {
        return number != null ? byNumber.get(number) : null;
    }

    /** Adds the user to the group, or gives the user's membership the role again if it has one. */
    public Member addMember(Group g, User user, String type, String userType) {
        Member m = g.member(user);
        if (m == null) {
            m = new Member(server.newId(), g, user, type, userType);
            g.members.add(m);
        }
        changed(g);
        return m;
    }

    /** Tells each current member, and each one who left, that the group changed. */
    void changed(Group g) {
        Set<User> users = new LinkedHashSet<User>();
        for (Member m : g.members) {
            users.add(m.user);
        }
        users.forEach(this::tell);
    }

    /** Tells the user's phone to fetch its groups again. */
    void tell(User user) {
        server.push(user, map("type", "4"));
    }

    Map<String, Object> group(Group g) {
        return map("id", g.id, "groupId", g.number, "name", g.name, "type", g.type, "status", "1",
                "logo", g.logo, "description", g.description, "count", g.current().size(),
                "creator", String.valueOf(g.creator), "createTime", BackendServer.time(g.createTime));
    }

    Map<String, Object> relation(Member m) {
        return map("id", m.id, "groupId", m.group.number, "userId", String.valueOf(m.user.id),
                "name", m.user.name, "avatar", m.user.avatar, "mobile", m.user.mobile,
                "type", m.type, "userType", m.userType, "status", m.status);
    }
}
