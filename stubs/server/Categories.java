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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend stand-in's categories, which the server's staff enter, by kind: subjects ("1"),
 * school types and entry years ("3"), ... The query answers all of a kind, less other groups' own:
 * a group's managers add categories of their own to it. A school's portal has columns, which its staff enter.
 */
public final class Categories {

    private final BackendServer server;
    private final Map<String, List<Map<String, Object>>> byKind = new ConcurrentHashMap<String, List<Map<String, Object>>>();
    /** The columns of each group's portal, by the group's number. */
    private final Map<String, List<Map<String, Object>>> columns = new ConcurrentHashMap<String, List<Map<String, Object>>>();

    Categories(BackendServer server) {
        this.server = server;
        server.route("GET", "/rest/category/query/{}.json", call -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> c : byKind.getOrDefault(call.param(0), List.of())) {
                if (!c.containsKey("groupId") || c.get("groupId").equals(call.query("groupId"))) {
                    list.add(c);
                }
            }
            return ok("categorys", list, "ts", System.currentTimeMillis());
        });
        server.route("GET", "/rest/portal/category/second/all/{}.json", call -> server.groups.find(call.param(0)) == null
                ? failure(2, "该群不存在") : ok("categorys", columns.getOrDefault(call.param(0), List.of()), "ts", System.currentTimeMillis()));
        // A group's own categories: one without an id is added to the group, one with an id renamed or deleted ("d").
        server.route("POST", "/rest/category/add.json", call -> {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement e : call.object().getAsJsonArray("categorys")) {
                JsonObject o = e.getAsJsonObject();
                Map<String, Object> c = o.has("id") ? find(o.get("id").getAsLong()) : null;
                Groups.Group g = server.groups.find(c != null ? (String) c.get("groupId") : string(o, "groupId"));
                Groups.Member mine = g != null && call.user != null ? g.member(call.user) : null;
                if (mine == null || !"1".equals(mine.type)) {
                    return failure(3, "无权修改该分类");
                }
                if ("d".equals(string(o, "status"))) {
                    for (List<Map<String, Object>> kind : byKind.values()) {
                        kind.remove(c);
                    }
                    continue;
                }
                if (string(o, "name") == null || string(o, "name").trim().isEmpty()) {
                    return failure(2, "名称不能为空");
                }
                if (c == null) {
                    c = find(add(string(o, "type"), null, string(o, "status")));
                    c.put("groupId", string(o, "groupId"));
                }
                c.put("name", string(o, "name"));
                list.add(c);
            }
            return ok("categorys", list);
        });
    }

    /**
     * The names of the kind's categories whose flag (status, a power of ten) the flags hold, one
     * digit a flag: "11" holds "10" and "1".
     */
    public String names(String kind, String flags) {
        List<String> names = new ArrayList<String>();
        for (Map<String, Object> c : byKind.getOrDefault(kind, List.of())) {
            int digit = flags.length() - ((String) c.get("status")).length();
            if (digit >= 0 && flags.charAt(digit) != '0') {
                names.add((String) c.get("name"));
            }
        }
        return String.join(",", names);
    }

    /** The category with this id, or null. */
    public Map<String, Object> find(long id) {
        for (List<Map<String, Object>> list : byKind.values()) {
            for (Map<String, Object> c : list) {
                if (c.get("id").equals(id)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Adds a column to the portal of the group (a school's), and gives its id. */
    public long addColumn(String groupNumber, String name) {
        long id = server.newId();
        columns.computeIfAbsent(groupNumber, k -> new CopyOnWriteArrayList<Map<String, Object>>())
                .add(map("id", id, "name", name, "groupId", groupNumber));
        return id;
    }

    /**
     * Adds a category of the kind whose entries each have a code of their own (an attendance status,
     * a symptom that takes a temperature), as its type and status; gives its id.
     */
    public long addCoded(String kind, String name, String code) {
        long id = add(kind, name, code);
        find(id).put("type", code);
        return id;
    }

    /**
     * Adds a category of the kind and gives its id; status is what the kind keeps in it (a school type's flag).
     * A school type's id is its flag, as a school's type is the sum of its types' ids.
     */
    public long add(String kind, String name, String status) {
        long id = "3".equals(kind) && status != null ? Long.parseLong(status) : server.newId();
        byKind.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<Map<String, Object>>())
                .add(map("id", id, "name", name, "type", kind, "status", status));
        return id;
    }
}
