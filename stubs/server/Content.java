package server;

import static server.BackendServer.failure;
import static server.BackendServer.map;
import static server.BackendServer.ok;
import static server.BackendServer.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend stand-in's group content, on the messages that {@link Messages} holds: replies (and
 * replies to replies) and praises, of which the other members get a notice and then fetch the message; who read
 * a message, enrolled or answered a meeting; approvals, votes, questionnaires and teachers' scores;
 * ratings; the poster's delete; a share link; forwarding to other groups; and complaints. Each answer
 * is the message as the asking user sees it: with that user's read mark and answers.
 */
public final class Content {

    /** A page of a message's replies. */
    private static final int REPLIES = 10;

    private final BackendServer server;
    /** A user's read mark on a message, by "msgId/userId": "1" read, "4" joins a meeting, "5" does not. */
    private final Map<String, String> readed = new ConcurrentHashMap<String, String>();
    /** A user's enrolment, by "msgId/userId": 1 enrolled, 0 cancelled. */
    private final Map<String, Integer> enrolled = new ConcurrentHashMap<String, Integer>();
    /** A user's answers to a message's questionnaire, by "msgId/userId". */
    private final Map<String, JsonObject> answers = new ConcurrentHashMap<String, JsonObject>();
    /** A user's rating of a message, by "msgId/userId". */
    private final Map<String, Integer> ratings = new ConcurrentHashMap<String, Integer>();
    /** The complaints that users made, each as sent. */
    public final List<JsonObject> complaints = new CopyOnWriteArrayList<JsonObject>();

    Content(BackendServer server) {
        this.server = server;
        // A message by id, as the asking member sees it; the feeds and other ids are Messages'.
        server.route("POST", "/rest/message/query.json", call -> {
            JsonObject o = call.object();
            Map<String, Object> answer = o.has("id") ? message(call.user, o.get("id").getAsLong()) : null;
            return answer == null ? BackendServer.PASS : answer;
        });
        server.route("POST", "/rest/reply/add.json", call -> reply(call.user, call.object()));
        // Newest first; a later page starts below the last reply shown (timestamp = its id).
        server.route("POST", "/rest/reply/list.json", call -> {
            JsonObject o = call.object();
            Messages.Post post = post(o.has("parentId") ? o.get("parentId").getAsLong() : 0);
            if (call.user == null || post == null) {
                return failure(2, "该消息不存在");
            }
            long below = o.has("timestamp") && o.get("timestamp").getAsLong() > 0 ? o.get("timestamp").getAsLong() : Long.MAX_VALUE;
            List<Object> page = new ArrayList<Object>();
            List<Map<String, Object>> replies = replies(post);
            for (int i = replies.size() - 1; i >= 0 && page.size() < REPLIES; i--) {
                Map<String, Object> r = replies.get(i);
                if ("1".equals(r.get("status")) && (Long) r.get("id") < below) {
                    page.add(r);
                }
            }
            return ok("replys", page);
        });
        server.route("POST", "/rest/praise/add.json", call -> {
            JsonObject o = call.object();
            Messages.Post post = post(o.has("msgId") ? o.get("msgId").getAsLong() : 0);
            if (call.user == null || post == null || post.group.member(call.user) == null) {
                return failure(2, "该消息不存在");
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> praises = (List<Map<String, Object>>) post.item
                    .computeIfAbsent("praises", k -> new CopyOnWriteArrayList<Map<String, Object>>());
            Map<String, Object> praise = null;
            for (Map<String, Object> p : praises) {
                if (p.get("userId").equals(call.user.id)) {
                    praise = p;
                }
            }
            if (praise == null) {
                praise = map("id", server.newId(), "msgId", post.id, "userId", call.user.id, "name", call.user.name,
                        "avatar", call.user.avatar);
                praises.add(praise);
            }
            boolean on = !"d".equals(string(o, "status"));
            praise.put("isPraise", on ? 1 : 0);
            praise.put("status", on ? "1" : "d");
            praise.put("refId", string(o, "refId"));
            int count = 0;
            for (Map<String, Object> p : praises) {
                count += "1".equals(p.get("status")) ? 1 : 0;
            }
            post.item.put("praiseCount", count);
            pushOthers(post, call.user, on ? "赞了这条消息" : "取消了赞");
            Map<String, Object> answer = map();
            answer.putAll(praise);
            answer.put("count", count);
            return ok("praises", List.of(answer));
        });
        server.route("POST", "/rest/readed/add.json", call -> {
            JsonObject o = call.object();
            Messages.Post post = post(o.has("msgId") ? o.get("msgId").getAsLong() : 0);
            if (call.user == null || post == null || post.group.member(call.user) == null) {
                return failure(2, "该消息不存在");
            }
            String mark = string(o, "readed") != null ? string(o, "readed") : "1";
            readed.put(post.id + "/" + call.user.id, mark);
            return ok("message", map("id", post.id, "readCount", count(readed, post), "readed", Integer.valueOf(mark)));
        });
        server.route("POST", "/rest/person/addEnroll.json", call -> {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement e : call.json().getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Messages.Post post = post(o.get("id").getAsLong());
                if (call.user == null || post == null || post.group.member(call.user) == null) {
                    return failure(2, "该消息不存在");
                }
                int state = o.has("readed") ? o.get("readed").getAsInt() : 1;
                enrolled.put(post.id + "/" + call.user.id, state);
                list.add(map("id", post.id, "readCount", count(enrolled, post), "readed", state));
            }
            return ok("messages", list, "msg", "操作成功");
        });
        server.route("POST", "/rest/message/update.json", call -> {
            JsonObject o = call.object();
            Messages.Post post = post(o.has("id") ? o.get("id").getAsLong() : 0);
            Groups.Member m = post != null && call.user != null ? post.group.member(call.user) : null;
            if (m == null) {
                return failure(2, "该消息不存在");
            }
            if ("d".equals(string(o, "status"))) {
                if (!post.item.get("fromUserId").equals(call.user.id) && !"1".equals(m.type)) {
                    return failure(3, "无权删除该消息");
                }
                post.item.put("status", "d");
                server.messages.deletePost(server.user((Long) post.item.get("fromUserId")), post.id);
                Map<String, Object> gone = view(post, call.user);
                gone.put("status", "d");
                return ok("messages", List.of(gone));
            }
            if ("join".equals(string(o, "internalAction"))) {
                answers.put(post.id + "/" + call.user.id, JsonParser.parseString(string(o, "content")).getAsJsonObject());
            } else if (string(o, "status") != null) {
                // An approver agrees ("4") or not ("5"); "next step" hands it on to the toUsers sent.
                Map<String, Object> mine = approver(post, call.user);
                if (mine == null) {
                    return failure(3, "无权审批该消息");
                }
                mine.put("status", string(o, "status"));
                for (JsonElement e : o.has("toUsers") ? o.getAsJsonArray("toUsers") : new JsonArray()) {
                    addApprover(post, server.user(e.getAsJsonObject().get("userId").getAsLong()));
                }
                pushOthers(post, call.user, "4".equals(string(o, "status")) ? "同意" : "不同意");
            }
            return ok("messages", List.of(view(post, call.user)));
        });
        server.route("POST", "/rest/subjectmerge/score.json", call -> {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement e : call.json().getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Messages.Post post = post(o.get("msgId").getAsLong());
                if (call.user == null || post == null || post.group.member(call.user) == null) {
                    return failure(2, "该消息不存在");
                }
                ratings.put(post.id + "/" + call.user.id, o.get("score").getAsInt());
                // Kept in the message, so that each answer that sends it (a feed's page too) has the count.
                post.item.put("reviewCount", count(ratings, post));
                list.add(view(post, call.user));
            }
            return ok("messages", list);
        });
        server.route("POST", "/rest/message/share.json", call -> {
            JsonObject o = call.object();
            Messages.Post post = post(o.has("id") ? o.get("id").getAsLong() : 0);
            if (call.user == null || post == null) {
                return failure(2, "该消息不存在");
            }
            String url = server.getUrl() + "/rest/message/share/" + post.id;
            return ok("messages", List.of(map("id", post.id, "extension", url, "url", url,
                    "title", post.item.get("title"), "content", post.item.get("content"))));
        });
        // The message as a page, where a share link leads.
        server.route("GET", "/rest/message/share/{}", call -> {
            Messages.Post post = post(Long.parseLong(call.param(0)));
            call.send("text/html; charset=UTF-8", ("<html><body>" + (post == null ? "" : post.item.get("content"))
                    + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return null;
        });
        server.route("POST", "/rest/message/forward.json", call -> {
            JsonObject o = call.object();
            if (call.user == null) {
                return failure(3, "登录已失效，请重新登录");
            }
            List<Object> list = new ArrayList<Object>();
            for (JsonElement e : o.getAsJsonArray("groupNumbers")) {
                Groups.Group g = server.groups.find(e.getAsString());
                if (g == null || g.member(call.user) == null) {
                    return failure(3, "你不在该群中");
                }
            }
            for (JsonElement e : o.getAsJsonArray("groupNumbers")) {
                Groups.Group g = server.groups.find(e.getAsString());
                Messages.Post post = server.messages.hold(call.user, g, string(o, "type"), string(o, "title"),
                        string(o, "content"));
                post.item.put("sourceMsgId", string(o, "originalId"));
                if (o.has("medias")) {
                    List<Object> medias = new ArrayList<Object>();
                    for (JsonElement me : o.getAsJsonArray("medias")) {
                        JsonObject m = me.getAsJsonObject();
                        medias.add(map("id", server.newId(), "msgId", post.id, "type", string(m, "type"),
                                "fileId", string(m, "fileId"), "fileName", string(m, "fileName"), "size", string(m, "size"),
                                "duration", string(m, "duration"), "createTime", post.item.get("createTime")));
                    }
                    post.item.put("medias", medias);
                }
                for (Groups.Member m : g.current()) {
                    if (m.user != call.user) {
                        server.push(m.user, view(post, m.user));
                    }
                }
                list.add(post.item);
            }
            return ok("messages", list);
        });
        server.route("POST", "/rest/complain/new.json", call -> {
            JsonObject o = call.object();
            if (call.user == null || string(o, "complainType") == null) {
                return failure(2, "请选择举报原因");
            }
            complaints.add(o);
            return ok("msg", "举报成功");
        });
        server.route("GET", "/rest/readed/query/{}.json", call -> who(call.param(0), readed, "readed"));
        server.route("GET", "/rest/person/query/{}/{}.json", call -> who(call.param(1), enrolled, "readed"));
        server.route("GET", "/rest/questionnaire/joined/{}.json", call -> who(call.param(0), answers, "root"));
        server.route("POST", "/rest/subscribe/submit/questionnaire.json", call -> {
            JsonObject q = call.object().getAsJsonObject("questionnaire");
            Messages.Post post = post(q.has("msgId") ? q.get("msgId").getAsLong() : 0);
            if (call.user == null || post == null || post.group.member(call.user) == null) {
                return failure(2, "该问卷不存在");
            }
            answers.put(post.id + "/" + call.user.id, q);
            return ok("messages", List.of(view(post, call.user)));
        });
    }

    /**
     * A member posts a message whose card the other members get pushed, with the composer's fields as
     * name/value pairs: a user given as "toUsers" is its approver; a questionnaire (a vote "1007", an
     * exercise "1018", a teacher's scores "1032") is given as "questionnaire", as the composer sends it:
     * {id, title, fullScore, expirationDate, questions[{id, title, score, options[{id, content, isCorrent}]}]}.
     * Gives its id.
     */
    public long post(User from, Groups.Group g, String type, String title, String content, Object... fields) {
        Messages.Post post = server.messages.hold(from, g, type, title, content);
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1];
            if (value instanceof User) {
                addApprover(post, (User) value);
            } else if ("questionnaire".equals(fields[i])) {
                JsonObject q = JsonParser.parseString((String) value).getAsJsonObject();
                q.addProperty("msgId", post.id);
                // A vote and a teacher's scores carry it in the extension, the scores also in internalAction;
                // an exercise in the content.
                post.item.put("1018".equals(type) ? "content" : "extension", q.toString());
                if ("1032".equals(type)) {
                    post.item.put("internalAction", q.toString());
                }
            } else {
                post.item.put((String) fields[i], value);
            }
        }
        for (Groups.Member m : g.current()) {
            if (m.user != from) {
                server.push(m.user, view(post, m.user));
            }
        }
        return post.id;
    }

    /**
     * A reply that the user's phone sends, as the endpoint gets it: a reply to the message (parentId),
     * to another's reply (userId names whom), or the delete (status "d") of the user's own reply.
     */
    public Map<String, Object> reply(User user, JsonObject o) {
        Messages.Post post = post(o.has("parentId") ? o.get("parentId").getAsLong() : 0);
        if (user == null || post == null || post.group.member(user) == null) {
            return failure(2, "该消息不存在");
        }
        List<Map<String, Object>> replies = replies(post);
        if ("d".equals(string(o, "status"))) {
            for (Map<String, Object> r : replies) {
                if (o.has("id") && r.get("id").equals(o.get("id").getAsLong())
                        && r.get("fromUserId").equals(user.id)) {
                    r.put("status", "d");
                    pushOthers(post, user, "删除了回复");
                    return ok("replys", List.of(r));
                }
            }
            return failure(3, "无权删除该回复");
        }
        String content = string(o, "content");
        if (content == null || content.trim().isEmpty()) {
            return failure(2, "回复不能为空");
        }
        // The phone names the replier himself when the reply is to the message.
        User to = o.has("userId") && o.get("userId").getAsLong() != user.id ? server.user(o.get("userId").getAsLong()) : null;
        long now = System.currentTimeMillis();
        Map<String, Object> reply = map("id", server.newId(), "parentId", post.id, "groupId", post.group.number,
                "content", content, "fromUserId", user.id, "fromUserName", user.name,
                "fromUserAvatar", user.avatar, "userId", to != null ? to.id : null,
                "userName", to != null ? to.name : null, "status", "1",
                "createTime", BackendServer.time(now), "modifyTime", BackendServer.time(now));
        replies.add(reply);
        pushOthers(post, user, content);
        return ok("replys", List.of(reply));
    }

    /** The second phone's part: the user replies to the message, or to another user's reply (to). */
    public Map<String, Object> reply(User from, long msgId, User to, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("parentId", msgId);
        o.addProperty("userId", to != null ? to.id : from.id);
        o.addProperty("content", content);
        return reply(from, o);
    }

    private Messages.Post post(long id) {
        return server.messages.post(id);
    }

    /** The replies to the message, oldest first, deleted ones with status "d". */
    public List<Map<String, Object>> replies(long msgId) {
        return replies(post(msgId));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> replies(Messages.Post post) {
        return (List<Map<String, Object>>) post.item.computeIfAbsent("replys", k -> new CopyOnWriteArrayList<Map<String, Object>>());
    }

    /**
     * The other members get a notice (type "1") of what the user did, naming the message as its parent,
     * and their phones fetch the message again by id, with its replies and praises.
     */
    private void pushOthers(Messages.Post post, User by, String what) {
        String now = BackendServer.time(System.currentTimeMillis());
        Map<String, Object> notice = map("id", server.newId(), "type", "1", "parentId", post.id,
                "groupId", post.group.number, "title", post.group.name, "content", what, "fromUserId", by.id,
                "fromUserName", by.name, "fromUserAvatar", by.avatar, "createTime", now, "modifyTime", now);
        for (Groups.Member m : post.group.current()) {
            if (m.user != by) {
                server.push(m.user, notice);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> approvers(Messages.Post post) {
        return (List<Map<String, Object>>) post.item.computeIfAbsent("toUsers", k -> new CopyOnWriteArrayList<Map<String, Object>>());
    }

    private void addApprover(Messages.Post post, User u) {
        approvers(post).add(map("id", server.newId(), "msgId", post.id, "userId", u.id, "name", u.name,
                "avatar", u.avatar, "type", "to", "status", "1"));
    }

    /** The user's entry among the message's approvers still to answer, or null. */
    private Map<String, Object> approver(Messages.Post post, User user) {
        for (Map<String, Object> a : approvers(post)) {
            if (a.get("userId").equals(user.id) && "1".equals(a.get("status"))) {
                return a;
            }
        }
        return null;
    }

    /** How many users have a mark (other than 0) on the message. */
    private static int count(Map<String, ?> marks, Messages.Post post) {
        int n = 0;
        for (Map.Entry<String, ?> e : marks.entrySet()) {
            n += e.getKey().startsWith(post.id + "/") && !Integer.valueOf(0).equals(e.getValue()) ? 1 : 0;
        }
        return n;
    }

    /** Who of the group's members (the poster aside) did and did not: read, enrol or answer. */
    private Object who(String msgId, Map<String, ?> marks, String list) {
        Messages.Post post = post(Long.parseLong(msgId));
        if (post == null) {
            return failure(2, "该消息不存在");
        }
        List<Object> users = new ArrayList<Object>();
        for (Groups.Member m : post.group.current()) {
            if (!post.item.get("fromUserId").equals(m.user.id)) {
                Object mark = marks.get(post.id + "/" + m.user.id);
                String done = mark == null || Integer.valueOf(0).equals(mark) ? "0" : mark instanceof JsonObject ? "1" : String.valueOf(mark);
                users.add(map("userId", m.user.id, "msgId", post.id, "name", m.name != null ? m.name : m.user.name,
                        "avatar", m.user.avatar, "readed", done, "joined", done));
            }
        }
        return ok(list, users, "ts", System.currentTimeMillis());
    }

    /**
     * The user's phone fetches a message by id: the message as the user sees it, or null when the
     * user may not read it (neither in its group nor one it was pushed to).
     */
    public Map<String, Object> message(User user, long id) {
        Messages.Post post = post(id);
        return post == null || !post.readable(user) ? null : ok("messages", List.of(view(post, user)));
    }

    /** The message as the user sees it: the user's read mark, rating and answers, and the counts. */
    Map<String, Object> view(Messages.Post post, User user) {
        Map<String, Object> item = map();
        item.putAll(post.item);
        String key = post.id + "/" + user.id;
        if ("1020".equals(post.item.get("type"))) {
            item.put("readed", enrolled.getOrDefault(key, 0));
            item.put("readCount", count(enrolled, post));
        } else {
            item.put("readed", readed.containsKey(key) ? Integer.valueOf(readed.get(key)) : 0);
            item.put("readCount", count(readed, post));
        }
        item.put("score", ratings.getOrDefault(key, 0));
        item.put("isScore", ratings.containsKey(key) ? 1 : 0);
        for (String field : new String[] {"content", "extension", "internalAction"}) {
            Object value = item.get(field);
            if (value instanceof String && ((String) value).contains("\"questions\"")) {
                item.put(field, answered((String) value, post, answers.get(key)));
            }
        }
        return item;
    }

    /**
     * The questionnaire with how many answered each option and, once the user answered, the user's
     * choices (or scores), joinFlag and score: the sum of the scores of the questions answered right.
     */
    private String answered(String json, Messages.Post post, JsonObject mine) {
        JsonObject q = JsonParser.parseString(json).getAsJsonObject();
        int joined = count(answers, post);
        q.addProperty("joinCount", joined);
        int score = 0;
        for (JsonElement qe : q.getAsJsonArray("questions")) {
            JsonObject question = qe.getAsJsonObject();
            long qid = question.get("id").getAsLong();
            Set<Long> picked = picked(mine, qid);
            Integer given = null;
            for (JsonElement a : mine != null ? mine.getAsJsonArray("questions") : new JsonArray()) {
                if (a.getAsJsonObject().get("id").getAsLong() == qid && a.getAsJsonObject().has("score")) {
                    given = a.getAsJsonObject().get("score").getAsInt();
                }
            }
            boolean right = !picked.isEmpty();
            for (JsonElement oe : question.has("options") ? question.getAsJsonArray("options") : new JsonArray()) {
                JsonObject option = oe.getAsJsonObject();
                long id = option.get("id").getAsLong();
                int n = 0;
                for (Map.Entry<String, JsonObject> e : answers.entrySet()) {
                    n += e.getKey().startsWith(post.id + "/") && picked(e.getValue(), qid).contains(id) ? 1 : 0;
                }
                option.addProperty("joinCount", n);
                option.addProperty("proportion", joined == 0 ? 0 : 100 * n / joined);
                option.addProperty("selected", picked.contains(id));
                boolean correct = option.has("isCorrent") && option.get("isCorrent").getAsInt() == 1;
                right &= correct == picked.contains(id);
            }
            if (given != null) {
                question.addProperty("score", given);
            } else if (right && question.has("score")) {
                score += question.get("score").getAsInt();
            }
        }
        if (mine != null) {
            q.addProperty("joinFlag", true);
            q.addProperty("score", score);
        }
        return q.toString();
    }

    /** The options that an answer picked in the question. */
    private static Set<Long> picked(JsonObject answer, long questionId) {
        Set<Long> ids = new HashSet<Long>();
        for (JsonElement a : answer != null ? answer.getAsJsonArray("questions") : new JsonArray()) {
            JsonObject aq = a.getAsJsonObject();
            if (aq.get("id").getAsLong() == questionId && aq.has("options")) {
                aq.getAsJsonArray("options").forEach(op -> ids.add(op.getAsJsonObject().get("id").getAsLong()));
            }
        }
        return ids;
    }
}
