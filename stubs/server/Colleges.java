/*
 * Keeps a server's college courses in memory and answers the app's requests about them through
 * routes that the constructor registers on the given BackendServer. The public add methods fill
 * three copy-on-write lists (units, resources, feed posts), and the routes read from those lists.
 * Each resource keeps its own answers by user id. A user can submit answers to an exercise only
 * once, and only the first option sent for each question is stored. Scores are derived on each
 * request rather than stored: the score method adds a question's points when the stored option is
 * the one flagged right, and both the credits and the resource views build on it. The feed route
 * hands requests back with BackendServer.PASS unless the group's type is 12, 13 or 14.
 */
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend stand-in's college courses, which the server's staff enter. A college course is a
 * course group (type "13", or "14" for one that shows only its outline) whose number is the
 * course's id; it has units, and each unit resources: courseware with a file ("1012") and
 * exercises ("1013"), which a user answers once and is scored on. A user's credits are the scores
 * of the exercises answered, by unit. The course group's posts are its card feed.
 */
public final class Colleges {

    private static final int PAGE = 20;

    /** A unit of a college course. */
    public static final class Unit {
        public final long id;
        public final Groups.Group course;
        public final String name;

        Unit(long id, Groups.Group course, String name) {
            this.id = id;
            this.course = course;
            this.name = name;
        }
    }

    /** A question of an exercise: its options, of which one is right. */
    public static final class Question {
        public final long id;
        public final String title;
        public final int score;
        public final List<Object[]> options = new ArrayList<Object[]>();

        Question(long id, String title, int score) {
            this.id = id;
            this.title = title;
            this.score = score;
        }
    }

    /** Courseware (a file) or an exercise (questions) of a unit, from a school. */
    public static final class Resource {
        public final long id;
        public final long mediaId;
        public final Unit unit;
        public final String type;
        public final String school;
        public final String content;
        public final String fileId;
        public final String fileName;
        public final long size;
        public final long createTime = System.currentTimeMillis();
        public final List<Question> questions = new ArrayList<Question>();
        /** Each user's answers: the option chosen by question. */
        public final Map<Long, Map<Long, Long>> answers = new ConcurrentHashMap<Long, Map<Long, Long>>();

        Resource(long id, long mediaId, Unit unit, String type, String school, String content, String fileId, String fileName, long size) {
            this.id = id;
            this.mediaId = mediaId;
            this.unit = unit;
            this.type = type;
            this.school = school;
            this.content = content;
            this.fileId = fileId;
            this.fileName = fileName;
            this.size = size;
        }
    }

    private final BackendServer server;
    private final List<Unit> units = new CopyOnWriteArrayList<Unit>();
    private final List<Resource> resources = new CopyOnWriteArrayList<Resource>();
    private final List<Map<String, Object>> posts = new CopyOnWriteArrayList<Map<String, Object>>();

    Colleges(BackendServer server) {
        this.server = server;
        server.route("GET", "/rest/universitysubject/query/unit/{}.json", call ->
                ok("categorys", units(call.param(0)), "datas", credits(call.param(0), call.user), "ts", System.currentTimeMillis()));
        server.route("GET", "/rest/subjectmerge/query/unit/{}.json", call ->
                ok("categorys", units(call.param(0)), "ts", System.currentTimeMillis()));
        server.route("GET", "/rest/subjectmerge/query/user/score/{}.json", call ->
                ok("datas", credits(call.param(0), call.user), "ts", System.currentTimeMillis()));
        server.route("POST", "/rest/universitysubject/query.json", call -> {
            JsonObject q = call.object();
            List<Resource> list = new ArrayList<Resource>();
            for (int i = resources.size() - 1; i >= 0; i--) {
                if (String.valueOf(resources.get(i).unit.id).equals(string(q, "subjectId"))) {
                    list.add(resources.get(i));
                }
            }
            int from = q.has("page") ? Math.min(q.get("page").getAsInt(), list.size()) : 0;
            List<Object> page = new ArrayList<Object>();
            for (Resource r : list.subList(from, Math.min(list.size(), from + PAGE))) {
                page.add(resource(r, call.user));
            }
            return ok("resources", page, "page", from + PAGE < list.size() ? from + PAGE : null);
        });
        server.route("POST", "/rest/universitysubject/submit/questionnaire.json", call -> {
            JsonObject q = call.object().getAsJsonObject("questionnaire");
            Resource r = null;
            for (Resource each : resources) {
                r = String.valueOf(each.id).equals(string(q, "msgId")) ? each : r;
            }
            if (call.user == null || r == null || !"1013".equals(r.type)) {
                return failure(2, "该习题不存在");
            }
            if (r.answers.containsKey(call.user.id)) {
                return failure(2, "已经提交过了");
            }
            Map<Long, Long> chosen = new ConcurrentHashMap<Long, Long>();
            for (JsonElement e : q.getAsJsonArray("questions")) {
                JsonObject item = e.getAsJsonObject();
                chosen.put(item.get("id").getAsLong(), item.getAsJsonArray("options").get(0).getAsJsonObject().get("id").getAsLong());
            }
            r.answers.put(call.user.id, chosen);
            return ok("resources", List.of(resource(r, call.user)));
        });
        server.route("POST", "/rest/message/query/optimize.json", call -> {
            JsonObject q = call.object();
            Groups.Group g = server.groups.find(string(q, "groupId"));
            if (g == null || !g.type.matches("1[234]")) {
                return BackendServer.PASS;
            }
            if (g.member(call.user) == null) {
                return failure(3, "你不在该群中");
            }
            long before = "up".equals(string(q, "extensionType")) && q.has("createTime")
                    ? BackendServer.millis(string(q, "createTime")) : Long.MAX_VALUE;
            List<Object> list = new ArrayList<Object>();
            for (int i = posts.size() - 1; i >= 0 && list.size() < PAGE; i--) {
                Map<String, Object> post = posts.get(i);
                if (post.get("groupId").equals(g.number) && BackendServer.millis((String) post.get("createTime")) < before) {
                    list.add(post);
                }
            }
            return ok("messages", list);
        });
    }

    /** Adds a college course, taught by the teacher (its manager): a course group of the type, named, on the course. */
    public Groups.Group addCourse(User teacher, String name, String title, String type) {
        Groups.Group g = server.groups.addGroup(teacher, name, type);
        g.title = title;
        return g;
    }

    public Unit addUnit(Groups.Group course, String name) {
        Unit u = new Unit(server.newId(), course, name);
        units.add(u);
        return u;
    }

    /** Adds courseware from a school to a unit: a file of that name and text. */
    public Resource addCourseware(Unit unit, String school, String content, String fileName, String fileText) {
        byte[] bytes = fileText.getBytes(StandardCharsets.UTF_8);
        String fileId = server.files.add(new Files.StoredFile(fileName, "application/octet-stream", bytes));
        Resource r = new Resource(server.newId(), server.newId(), unit, "1012", school, content, fileId, fileName, bytes.length);
        resources.add(r);
        return r;
    }

    /** Adds an exercise from a school to a unit; its questions are added with {@link #addQuestion}. */
    public Resource addExercise(Unit unit, String school, String title) {
        Resource r = new Resource(server.newId(), 0, unit, "1013", school, title, null, null, 0);
        resources.add(r);
        return r;
    }

    /** Adds a question worth the score, whose first option is the right one. */
    public Question addQuestion(Resource exercise, String title, int score, String... options) {
        Question q = new Question(server.newId(), title, score);
        for (int i = 0; i < options.length; i++) {
            q.options.add(new Object[] {server.newId(), options[i], i == 0});
        }
        exercise.questions.add(q);
        return q;
    }

    /** A member posts to the course group's feed. */
    public long post(Groups.Group course, User from, String content) {
        long id = server.newId();
        posts.add(map("id", id, "groupId", course.number, "groupName", course.name, "type", "1001", "content", content,
                "fromUserId", from.id, "fromUserName", from.name,
                "createTime", BackendServer.time(System.currentTimeMillis() + posts.size()), "status", "1"));
        return id;
    }

    private List<Object> units(String courseNumber) {
        List<Object> list = new ArrayList<Object>();
        for (Unit u : units) {
            if (u.course.number.equals(courseNumber)) {
                list.add(map("id", u.id, "name", u.name, "groupId", courseNumber, "status", "1"));
            }
        }
        return list;
    }

    /** The user's score on the exercise, or null when not answered. */
    private Integer score(Resource r, User user) {
        Map<Long, Long> chosen = user != null ? r.answers.get(user.id) : null;
        if (chosen == null) {
            return null;
        }
        int score = 0;
        for (Question q : r.questions) {
            for (Object[] o : q.options) {
                score += (Boolean) o[2] && o[0].equals(chosen.get(q.id)) ? q.score : 0;
            }
        }
        return score;
    }

    /** The course's credits for the user: a heading with the total, then each unit's exercise scores. */
    private List<Object> credits(String courseNumber, User user) {
        List<Object> list = new ArrayList<Object>();
        int total = 0;
        for (Unit u : units) {
            if (u.course.number.equals(courseNumber)) {
                int score = 0;
                for (Resource r : resources) {
                    Integer s = r.unit == u ? score(r, user) : null;
                    score += s != null ? s : 0;
                }
                total += score;
                list.add(map("name", u.name, "value", String.valueOf(score), "type", "1"));
            }
        }
        Groups.Group g = server.groups.find(courseNumber);
        list.add(0, map("name", g != null ? g.title : courseNumber, "value", String.valueOf(total), "type", "2"));
        return list;
    }

    private Map<String, Object> resource(Resource r, User user) {
        String time = BackendServer.time(r.createTime);
        Integer score = score(r, user);
        int full = 0;
        List<Object> questions = new ArrayList<Object>();
        for (Question q : r.questions) {
            full += q.score;
            Long chosen = score != null ? r.answers.get(user.id).get(q.id) : null;
            List<Object> options = new ArrayList<Object>();
            for (Object[] o : q.options) {
                options.add(map("id", o[0], "content", o[1], "questionId", q.id,
                        "isCorrent", score != null ? ((Boolean) o[2] ? 1 : 0) : null, "selected", o[0].equals(chosen)));
            }
            questions.add(map("id", q.id, "title", q.title, "score", q.score, "questionnaireId", r.id, "options", options));
        }
        String content = !"1013".equals(r.type) ? r.content
                : server.toJson(map("id", r.id, "msgId", r.id, "title", r.content, "fullScore", full, "score", score,
                        "joinFlag", score != null, "totalQuestionCount", questions.size(), "questions", questions));
        return map("id", r.id, "subjectId", r.unit.id, "type", r.type, "content", content, "schoolName", r.school,
                "status", "1", "createTime", time, "modifyTime", time, "isAnswer", score != null ? 1 : 0,
                "ia", score != null ? 1 : 0, "score", score, "totalScore", full,
                "replyCount", server.courses.replyCount(r.id),
                "medias", r.fileId == null ? null : List.of(map("id", r.mediaId, "msgId", r.id, "type", "file",
                        "fileId", r.fileId, "fileName", r.fileName, "size", String.valueOf(r.size), "status", "1", "createTime", time)));
    }
}
