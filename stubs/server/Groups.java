package server;

import static server.BackendServer.failure;
import static server.BackendServer.map;
import static server.BackendServer.ok;
import static server.BackendServer.string;

import com.google.gson.JsonArray;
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
import java.util.function.Predicate;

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
        /** "1" a group, "2" a class. */
        public volatile String type;
        public volatile String logo;
        public volatile String description;
        /** A course group's course. */
        public volatile String title;
        /** A class's school, campus, school type and entry year. */
        public volatile Long schoolId;
        public volatile String campusId;
        public volatile String schoolType;
        public volatile String year;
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

    /** A school that the server's staff enter, or a user adds; its classes are groups of type "2" that name it. */
    public static final class School {
        public final long id;
        public final String name;
        public final long areaId;
        /** One flag a stage, as the entry years' categories have them: "11" for 10 and 1. */
        public final String schoolType;

        School(long id, String name, long areaId, String schoolType) {
            this.id = id;
            this.name = name;
            this.areaId = areaId;
            this.schoolType = schoolType;
        }
    }

    /**
     * A user's place in a group: type "1" a manager, "2" a member; userType "2" teacher, "3" parent,
     * "4" student; status "1", "0" an application the class holds, "d" left.
     */
    public static final class Member {
        public final long id;
        public final Group group;
        public final User user;
        public volatile String type;
        public volatile String userType;
        public volatile String status = "1";
        /** The name the member goes by in the group. */
        public volatile String name;
        /** The parent whose child this member is, or null. */
        public volatile User parent;
        /** A student's birthday (yyyy-MM-dd), and the member's own avatar in the group, or null. */
        public volatile String birthDay;
        public volatile String avatar;
        /** The member's data by kind, e.g. subjects taught (m_teach_course). */
        public final List<Meta> metas = new CopyOnWriteArrayList<Meta>();

        Member(long id, Group group, User user, String type, String userType) {
            this.id = id;
            this.group = group;
            this.user = user;
            this.type = type;
            this.userType = userType;
            this.name = user.name;
        }

        /** The names of the member's data of this kind, e.g. the subjects taught. */
        public List<String> names(String kind) {
            List<String> names = new ArrayList<String>();
            for (Meta m : metas) {
                if (m.kind.equals(kind)) {
                    names.add(m.name);
                }
            }
            return names;
        }
    }

    /** One item of a member's data: its kind, its key (a subject's id) and its value (the subject's name). */
    public static final class Meta {
        public final long id;
        public final String kind;
        public final String key;
        public volatile String name;

        Meta(long id, String kind, String key, String name) {
            this.id = id;
            this.kind = kind;
            this.key = key;
            this.name = name;
        }
    }

    private final BackendServer server;
    private final AtomicLong numbers = new AtomicLong(8000000);
    private final Map<String, Group> byNumber = new ConcurrentHashMap<String, Group>();
    private final Map<Long, School> schools = new ConcurrentHashMap<Long, School>();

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
            return ok("groups", groups, "relations", relations, "metaDatas", server.crm.data(groups),
                    "appRelations", server.feeds.appRelations(user), "apps", server.feeds.apps(), "ts", System.currentTimeMillis());
        });
        server.route("POST", "/rest/group/add.json", this::addGroups);
        server.route("POST", "/rest/group/addClass.json", this::addClass);
        server.route("POST", "/rest/group/relation.json", this::relations);
        server.route("POST", "/rest/school/query/keywords.json", call -> {
            JsonObject o = call.object().getAsJsonObject("school");
            String name = string(o, "name");
            Long areaId = o.has("areaId") ? o.get("areaId").getAsLong() : null;
            List<Object> list = new ArrayList<Object>();
            for (School school : schools.values()) {
                if ((name == null || school.name.contains(name.trim())) && (areaId == null || areaId == school.areaId)) {
                    list.add(school(school));
                }
            }
            return ok("schools", list, "ts", 0);
        });
        // A school that a user adds in an area when the search finds none.
        server.route("POST", "/rest/school/addSchool.json", call -> {
            JsonObject o = call.object().getAsJsonObject("school");
            String name = string(o, "name");
            if (call.user == null) {
                return failure(3, "登录已失效，请重新登录");
            }
            if (name == null || name.trim().isEmpty() || !o.has("areaId") || server.regions.name(o.get("areaId").getAsLong()) == null) {
                return failure(2, "请选择地区并输入学校名称");
            }
            return ok("school", school(addSchool(name.trim(), o.get("areaId").getAsLong(), string(o, "schoolType"))));
        });
        server.route("POST", "/rest/group/queryClass.json", call -> {
            JsonObject o = call.json().getAsJsonArray().get(0).getAsJsonObject();
            List<Object> classes = new ArrayList<Object>();
            List<Object> relations = new ArrayList<Object>();
            for (Group g : byNumber.values()) {
                if ("2".equals(g.type) && String.valueOf(g.schoolId).equals(string(o, "schoolId"))
                        && matches(o, "campusId", g.campusId) && matches(o, "schoolType", g.schoolType)
                        && matches(o, "year", g.year)) {
                    classes.add(group(g));
                    Member m = g.member(call.user);
                    if (m != null) {
                        relations.add(relation(m));
                    }
                }
            }
            return ok("groups", classes, "relations", relations);
        });
        server.route("POST", "/rest/group/apply/joinClass.json", call -> {
            if (call.user == null) {
                return failure(3, "登录已失效，请重新登录");
            }
            JsonObject entry = call.json().getAsJsonArray().get(0).getAsJsonObject();
            Group g = find(string(entry, "groupId"));
            if (g == null) {
                return failure(2, "该班级不存在");
            }
            List<Object> relations = new ArrayList<Object>();
            for (Member m : enter(g, call.user, "2", "0", entry)) {
                relations.add(relation(m));
            }
            changed(g);
            return ok("groups", List.of(group(g)), "relations", relations);
        });
        server.route("GET", "/rest/group/query/manager/{}.json", call -> members(call.param(0), m -> "1".equals(m.type)));
        server.route("GET", "/rest/group/query/member/{}.json", call -> members(call.param(0), m -> true));
        // A class's members of one kind ("4" its students); who approves requests, and who takes work requests: the managers.
        server.route("GET", "/rest/group/query/student/{}/{}.json", call -> members(call.param(0), m -> call.param(1).equals(m.userType)));
        server.route("GET", "/rest/group/query/approver/{}.json", call -> members(call.param(0), m -> "1".equals(m.type)));
        server.route("GET", "/rest/workorder/query/delegater.json", call -> members(call.query("groupId"), m -> "1".equals(m.type)));
        // The classes of the school whose group this is.
        server.route("GET", "/rest/group/querySchoolSubGroup/{}.json", call -> {
            Group school = find(call.param(0));
            List<Object> classes = new ArrayList<Object>();
            for (Group g : byNumber.values()) {
                if (school != null && school.schoolId != null && "2".equals(g.type) && school.schoolId.equals(g.schoolId)) {
                    classes.add(group(g));
                }
            }
            return ok("groups", classes, "ts", System.currentTimeMillis());
        });
        server.route("GET", "/rest/group/unActive/{}.json", call -> {
            Group g = find(call.param(0));
            List<Object> relations = new ArrayList<Object>();
            for (Member m : g != null ? g.current() : List.<Member>of()) {
                if (m.user.password == null && m.user.mobile != null) {
                    relations.add(relation(m));
                }
            }
            return ok("relations", relations);
        });
        server.route("GET", "/rest/group/query/{}.json", call -> {
            Group g = find(call.param(0));
            if (g == null) {
                return failure(2, "该群号不存在");
            }
            List<Object> relations = new ArrayList<Object>();
            for (Member m : g.current()) {
                if (m.user == call.user || m.parent != null && m.parent == call.user) {
                    relations.add(relation(m));
                }
            }
            return ok("groups", List.of(group(g)), "relations", relations);
        });
        // The groups that two users share, with the second one's name in each (a person's page).
        server.route("GET", "/rest/group/relations/{}/{}.json", call -> {
            User person = server.user(Long.parseLong(call.param(1)));
            List<Object> relations = new ArrayList<Object>();
            for (Group g : byNumber.values()) {
                Member m = person != null && call.user != null && g.member(call.user) != null ? g.member(person) : null;
                if (m != null) {
                    relations.add(map("userId", person.id, "name", m.name, "groupId", g.number, "groupName", g.name));
                }
            }
            return ok("relations", relations);
        });
        server.onConnect(this::tell);
        // A member's card: the member's relation in the group with its data, and the children's.
        server.route("GET", "/rest/group/query/user/{}/{}.json", call -> {
            Group g = find(call.param(0));
            User user = server.user(Long.parseLong(call.param(1)));
            Member m = g != null && user != null ? g.member(user) : null;
            if (m == null) {
                return failure(14, "该成员不存在");
            }
            List<Object> relations = new ArrayList<Object>(List.of(relation(m)));
            for (Member child : g.current()) {
                if (child.parent == user) {
                    relations.add(relation(child));
                }
            }
            return ok("relations", relations);
        });
        server.route("POST", "/rest/group/modify/user.json", this::modifyUsers);
        // Schools: those whose campus groups the caller is in, a school's campuses, and the school of a campus group.
        server.route("GET", "/rest/school/query/user/allschool.json", call -> {
            Set<School> mine = new LinkedHashSet<School>();
            for (Group g : byNumber.values()) {
                if ("5".equals(g.type) && g.member(call.user) != null) {
                    mine.add(schools.get(g.schoolId));
                }
            }
            List<Object> list = new ArrayList<Object>();
            mine.forEach(school -> list.add(map("id", school.id, "name", school.name)));
            return ok("schools", list);
        });
        server.route("GET", "/rest/group/query/campus/{}.json", call -> {
            List<Object> campuses = new ArrayList<Object>();
            for (Group g : byNumber.values()) {
                if ("5".equals(g.type) && call.param(0).equals(String.valueOf(g.schoolId))) {
                    campuses.add(group(g));
                }
            }
            return ok("groups", campuses);
        });
        server.route("GET", "/rest/school/getSchoolByGroupId/{}.json", call -> {
            Group g = find(call.param(0));
            School school = g != null && g.schoolId != null ? schools.get(g.schoolId) : null;
            if (school == null) {
                return failure(2, "该学校不存在");
            }
            return ok("school", map("id", school.id, "name", school.name, "fullName", school.name,
                    "areaId", school.areaId, "areaFullName", server.regions.fullName(school.areaId),
                    "schoolType", school.schoolType, "schoolTypeName", server.categories.names("3", school.schoolType)),
                    "ts", System.currentTimeMillis());
        });
    }

    /**
     * Members' data in a group, changed by a manager or the member: name, birthday, data items (e.g.
     * a course group's do-not-disturb, m_disturb_on) and children (userRelations, also changed by the
     * child's parent: an id's name and birthday, or "d" to drop it; a name without an id adds a child).
     */
    private Object modifyUsers(BackendServer.Call call) {
        List<Object> groups = new ArrayList<Object>();
        List<Object> relations = new ArrayList<Object>();
        for (JsonElement e : call.json().getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Member m = o.has("id") ? relation(o.get("id").getAsLong()) : null;
            Member mine = m != null && call.user != null ? m.group.member(call.user) : null;
            if (mine == null || !"1".equals(mine.type) && mine != m) {
                return failure(3, "无权修改该成员");
            }
            m.name = o.has("name") ? string(o, "name") : m.name;
            m.birthDay = o.has("birthDay") ? string(o, "birthDay") : m.birthDay;
            put(m, o.getAsJsonArray("metaDatas"));
            for (JsonElement r : o.has("userRelations") ? o.getAsJsonArray("userRelations") : new JsonArray()) {
                JsonObject ro = r.getAsJsonObject();
                Member child = ro.has("id") ? relation(ro.get("id").getAsLong()) : child(m, string(ro, "name"));
                if (child == null || child.parent != m.user && !"1".equals(mine.type)) {
                    return failure(3, "无权修改该成员");
                }
                child.name = ro.has("name") ? string(ro, "name") : child.name;
                child.birthDay = ro.has("birthDay") ? string(ro, "birthDay") : child.birthDay;
                child.status = "d".equals(string(ro, "status")) ? "d" : child.status;
                relations.add(relation(child));
            }
            groups.add(group(m.group));
            relations.add(relation(m));
            changed(m.group);
        }
        return ok("groups", groups, "relations", relations);
    }

    /**
     * Changes the member's data items as sent: one with an id is changed, or dropped ("d"); one
     * without is added.
     */
    private void put(Member m, JsonArray items) {
        for (JsonElement e : items != null ? items : new JsonArray()) {
            JsonObject d = e.getAsJsonObject();
            Meta old = null;
            for (Meta each : m.metas) {
                old = d.has("id") && each.id == d.get("id").getAsLong() ? each : old;
            }
            if (old != null && "d".equals(string(d, "status"))) {
                m.metas.remove(old);
            } else if (old != null) {
                old.name = string(d, "obj");
            } else if (!d.has("id")) {
                m.metas.add(meta(m, d));
            }
        }
    }

    /**
     * A data item of the member as the app sends it: {metaType, key: the id, obj: the name}, {key:
     * the kind, obj: the id, extension: the name} or {key: the kind, obj: the value, extension: none
     * or the group's number}.
     */
    private Meta meta(Member m, JsonObject d) {
        String kind = string(d, "metaType");
        String name = m.group.number.equals(string(d, "extension")) ? null : string(d, "extension");
        return kind != null ? new Meta(server.newId(), kind, string(d, "key"), string(d, "obj"))
                : new Meta(server.newId(), string(d, "key"), name != null ? string(d, "obj") : null,
                        name != null ? name : string(d, "obj"));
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

    /**
     * A class: one without a groupId is made by the caller, who manages it and enters it as the
     * request says; one with a groupId gets the school data given, by a manager.
     */
    private Object addClass(BackendServer.Call call) {
        if (call.user == null) {
            return failure(3, "登录已失效，请重新登录");
        }
        JsonObject entry = call.json().getAsJsonArray().get(0).getAsJsonObject();
        JsonObject o = entry.getAsJsonObject("group");
        Group g;
        if (o.has("groupId")) {
            g = find(string(o, "groupId"));
            Member m = g != null ? g.member(call.user) : null;
            if (m == null || !"1".equals(m.type)) {
                return failure(3, "无权修改该班级");
            }
        } else {
            String name = string(o, "name");
            if (name == null || name.trim().isEmpty()) {
                return failure(2, "班级名称不能为空");
            }
            g = addClass(call.user, name.trim(), o.has("schoolId") ? schools.get(o.get("schoolId").getAsLong()) : null,
                    string(o, "schoolType"), string(o, "year"));
            g.logo = string(o, "logo");
        }
        g.schoolId = o.has("schoolId") ? Long.valueOf(o.get("schoolId").getAsLong()) : g.schoolId;
        g.campusId = o.has("campusId") ? string(o, "campusId") : g.campusId;
        g.schoolType = o.has("schoolType") ? string(o, "schoolType") : g.schoolType;
        g.year = o.has("year") ? string(o, "year") : g.year;
        List<Object> relations = new ArrayList<Object>();
        if (entry.has("userType")) {
            for (Member m : enter(g, call.user, "1", "1", entry)) {
                relations.add(relation(m));
            }
        }
        changed(g);
        return ok("groups", List.of(group(g)), "relations", relations);
    }

    /**
     * Relations: one with an id is left ("d") by its member or a manager, or given a role ("type")
     * by a manager; one without is the caller joining the group (groupId, its number), or a
     * manager adding a user (userId) or a person by mobile, who gets no account until registering.
     */
    private Object relations(BackendServer.Call call) {
        if (call.user == null) {
            return failure(3, "登录已失效，请重新登录");
        }
        List<Member> relations = new ArrayList<Member>();
        Set<Group> groups = new LinkedHashSet<Group>();
        for (JsonElement e : call.object().getAsJsonArray("relations")) {
            JsonObject o = e.getAsJsonObject();
            Member m = o.has("id") ? relation(o.get("id").getAsLong()) : null;
            Group g = m != null ? m.group : find(string(o, "groupId"));
            if (g == null) {
                return failure(2, "该群不存在");
            }
            Member mine = g.member(call.user);
            boolean manager = mine != null && "1".equals(mine.type);
            long userId = o.has("userId") ? o.get("userId").getAsLong() : 0;
            if (m != null && "d".equals(string(o, "status")) && (m.user == call.user || manager)) {
                m.status = "d";
                relations.add(m);
            } else if (m != null && manager && o.has("type")) {
                m.type = string(o, "type");
                relations.add(m);
            } else if (m != null && (m.user == call.user || manager) && !o.has("status")) {
                // A member's name, data items and avatar in the group, which the app sends as its nickname.
                m.name = o.has("name") ? string(o, "name") : m.name;
                m.avatar = o.has("nickname") ? string(o, "nickname") : m.avatar;
                put(m, o.getAsJsonArray("metaDatas"));
                relations.add(m);
            } else if (m == null && userId == call.user.id) {
                relations.add(addMember(g, call.user, "2", null));
            } else if (m == null && manager) {
                String mobile = string(o, "mobile");
                User user = userId != 0 ? server.user(userId)
                        : mobile != null && !mobile.isEmpty() ? person(mobile, string(o, "name")) : null;
                if (user == null) {
                    return failure(2, userId != 0 ? "该用户不存在" : "手机号不能为空");
                }
                Group source = find(string(o, "extension"));
                Member before = source != null ? source.member(user) : null;
                if (!o.has("userType") && before != null) {
                    o.addProperty("userType", before.userType);
                }
                relations.addAll(enter(g, user, "2", "1", o));
            } else {
                return failure(3, "无权修改该群成员");
            }
            groups.add(g);
        }
        List<Object> list = new ArrayList<Object>();
        for (Group g : groups) {
            changed(g);
            list.add(group(g));
        }
        List<Object> answer = new ArrayList<Object>();
        relations.forEach(m -> answer.add(relation(m)));
        return ok("groups", list, "relations", answer);
    }

    /** The group's current members, or those with the role when one is given, as relations. */
    private Object members(String number, Predicate<Member> which) {
        Group g = find(number);
        if (g == null) {
            return failure(2, "该群不存在");
        }
        List<Object> relations = new ArrayList<Object>();
        for (Member m : g.current()) {
            if (which.test(m)) {
                relations.add(relation(m));
            }
        }
        return ok("relations", relations, "ts", System.currentTimeMillis());
    }

    /**
     * The user with an account on this mobile, or the person that a group holds under it, or a new
     * person, who has no account until registering (a member who has not activated).
     */
    public User person(String mobile, String name) {
        User user = server.accounts.find(mobile);
        for (Group g : byNumber.values()) {
            for (Member m : g.members) {
                user = user == null && mobile.equals(m.user.mobile) ? m.user : user;
            }
        }
        return user != null ? user : server.newUser(mobile, null, name);
    }

    /** The membership with this id, or null. */
    Member relation(long id) {
        for (Group g : byNumber.values()) {
            for (Member m : g.members) {
                if (m.id == id) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Puts the user in the group with the role, status and what the entry gives: identity
     * (userType), name, subjects (metaDatas) and, for a parent, the children (userRelations), who
     * become students of the group. Gives the memberships made or changed.
     */
    List<Member> enter(Group g, User user, String type, String status, JsonObject entry) {
        Member m = addMember(g, user, type, string(entry, "userType"));
        m.userType = entry.has("userType") ? string(entry, "userType") : m.userType;
        m.status = status;
        if (entry.has("name")) {
            m.name = string(entry, "name");
        }
        m.birthDay = entry.has("birthDay") ? string(entry, "birthDay") : m.birthDay;
        if (entry.has("metaDatas")) {
            m.metas.clear();
            for (JsonElement e : entry.getAsJsonArray("metaDatas")) {
                m.metas.add(meta(m, e.getAsJsonObject()));
            }
        }
        List<Member> made = new ArrayList<Member>(List.of(m));
        if (entry.has("userRelations")) {
            for (JsonElement e : entry.getAsJsonArray("userRelations")) {
                Member cm = child(m, string(e.getAsJsonObject(), "name"));
                cm.status = status;
                made.add(cm);
            }
        }
        return made;
    }

    /** Puts the member's child of this name (a new child when the member has none) in the group as a student. */
    private Member child(Member parent, String name) {
        User child = null;
        for (User c : parent.user.children) {
            child = c.name.equals(name) ? c : child;
        }
        Member cm = addMember(parent.group, child != null ? child : server.accounts.addChild(parent.user, name), "2", "4");
        cm.parent = parent.user;
        return cm;
    }

    /** Whether the query's field, when it gives one, is the class's. */
    private static boolean matches(JsonObject query, String name, String value) {
        return !query.has(name) || string(query, name).equals(value);
    }

    private Map<String, Object> school(School school) {
        return map("id", school.id, "name", school.name, "areaId", school.areaId,
                "areaName", server.regions.name(school.areaId), "schoolType", school.schoolType);
    }

    /** Adds a school in the area. */
    public School addSchool(String name, long areaId, String schoolType) {
        School school = new School(server.newId(), name, areaId, schoolType);
        schools.put(school.id, school);
        return school;
    }

    /** Makes a campus of the school: a school group (type "5") of that name, managed by the manager. */
    public Group addCampus(School school, String name, User manager) {
        Group g = addGroup(manager, name, "5");
        g.schoolId = school.id;
        return g;
    }

    /** Makes a class of the school (or of none), for the stage (an entry year's flag) and year, managed by its creator. */
    public Group addClass(User creator, String name, School school, String schoolType, String year) {
        Group g = addGroup(creator, name, "2");
        g.schoolId = school != null ? school.id : null;
        g.schoolType = schoolType;
        g.year = year;
        return g;
    }

    /** Makes a group (type "1") or class (type "2") of which the creator is the manager. */
    public Group addGroup(User creator, String name, String type) {
        Group g = new Group(server.newId(), String.valueOf(numbers.incrementAndGet()), name, type, creator.id);
        byNumber.put(g.number, g);
        addMember(g, creator, "1", "2");
        return g;
    }

    /** Gives the member a data item of the kind, e.g. a subject taught (m_teach_course, its id, its name). */
    public Meta addMeta(Member m, String kind, String key, String name) {
        Meta meta = new Meta(server.newId(), kind, key, name);
        m.metas.add(meta);
        return meta;
    }

    /** Whether the manager manages a group that the user is in. */
    public boolean manages(User manager, User user) {
        for (Group g : byNumber.values()) {
            Member mine = g.member(manager);
            if (mine != null && "1".equals(mine.type) && g.member(user) != null) {
                return true;
            }
        }
        return false;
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

    /** Adds the user to the group with the role, or gives the membership that the user has. */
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
                "creator", String.valueOf(g.creator), "createTime", BackendServer.time(g.createTime),
                "year", g.year, "title", g.title, "schoolName", g.schoolId != null ? schools.get(g.schoolId).name : null,
                "campus", find(g.campusId) != null ? find(g.campusId).name : null);
    }

    Map<String, Object> relation(Member m) {
        List<Object> metas = new ArrayList<Object>();
        for (Meta d : m.metas) {
            metas.add(map("id", d.id, "userId", m.user.id, "metaType", d.kind, "key", d.key, "obj", d.name,
                    "extension", m.group.number));
        }
        return map("id", m.id, "groupId", m.group.number, "userId", String.valueOf(m.user.id),
                "name", m.name, "avatar", m.avatar != null ? m.avatar : m.user.avatar, "mobile", m.user.mobile,
                "type", m.type, "userType", m.userType, "status", m.status, "birthDay", m.birthDay,
                "subject", String.join(",", m.names("m_teach_course")),
                "parentId", m.parent != null ? String.valueOf(m.parent.id) : null, "metaDatas", metas);
    }
}
