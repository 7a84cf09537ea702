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

/**
 * The backend stand-in's CRM clients: a client is a group of type "16" (made by /rest/group/add.json);
 * its contacts are members of userType "5", persons with no account; its stage and scale are data
 * of the client (metaType m_stage, m_scale), which its managers set.
 */
public final class Crm {

    private final BackendServer server;
    /** Each client's data by its number and the kind, e.g. "8000001/m_stage", as it is answered. */
    private final Map<String, Map<String, Object>> data = new ConcurrentHashMap<String, Map<String, Object>>();

    Crm(BackendServer server) {
        this.server = server;
        server.route("GET", "/rest/group/queryGroupUsers/{}.json", call -> {
            Groups.Group g = server.groups.find(call.param(0));
            if (g == null) {
                return failure(2, "该客户不存在");
            }
            List<Object> relations = new ArrayList<Object>();
            for (Groups.Member m : g.current()) {
                if (call.query("userType") == null || call.query("userType").equals(m.userType)) {
                    relations.add(server.groups.relation(m));
                }
            }
            return ok("relations", relations, "ts", System.currentTimeMillis());
        });
        server.route("POST", "/rest/crm/add/client/member.json", this::members);
        server.route("POST", "/rest/crm/modify/client.json", this::modify);
    }

    /**
     * Contacts: one without an id is added to the client (groupId) by a manager; one with an id is
     * left or deleted ("d"), or gets the name, mobile, avatar and data given. New data is answered.
     */
    private Object members(BackendServer.Call call) {
        if (call.user == null) {
            return failure(3, "登录已失效，请重新登录");
        }
        List<Object> relations = new ArrayList<Object>();
        List<Object> made = new ArrayList<Object>();
        for (JsonElement e : call.object().getAsJsonArray("relations")) {
            JsonObject o = e.getAsJsonObject();
            Groups.Member m = o.has("id") ? server.groups.relation(o.get("id").getAsLong()) : null;
            Groups.Group g = m != null ? m.group : server.groups.find(string(o, "groupId"));
            Groups.Member mine = g != null ? g.member(call.user) : null;
            if (g == null || o.has("id") && m == null) {
                return failure(2, "该客户不存在");
            }
            if (mine == null || !"1".equals(mine.type) && m != mine) {
                return failure(3, "无权修改该客户");
            }
            if (m == null) {
                String name = string(o, "name");
                if (name == null || name.trim().isEmpty()) {
                    return failure(2, "姓名不能为空");
                }
                m = server.groups.addMember(g, server.newUser(null, null, name.trim()), "2", "5");
            }
            if ("d".equals(string(o, "status"))) {
                m.status = "d";
            }
            m.name = o.has("name") ? string(o, "name") : m.name;
            m.user.avatar = o.has("avatar") ? string(o, "avatar") : m.user.avatar;
            m.user.mobile = o.has("mobile") ? string(o, "mobile") : m.user.mobile;
            if (o.has("metaDatas")) {
                for (JsonElement d : o.getAsJsonArray("metaDatas")) {
                    Map<String, Object> meta = put(m, d.getAsJsonObject());
                    if (meta != null) {
                        made.add(meta);
                    }
                }
            }
            server.groups.changed(g);
            relations.add(server.groups.relation(m));
        }
        return ok("relations", relations, "metaDatas", made);
    }

    /** Sets an item of a contact's data by its id, or adds one of its kind; the mobile is also the contact's. */
    private Map<String, Object> put(Groups.Member m, JsonObject d) {
        String obj = string(d, "obj");
        for (Groups.Meta meta : m.metas) {
            if (d.has("id") && meta.id == d.get("id").getAsLong()) {
                meta.name = obj;
                m.user.mobile = "m_mobile".equals(meta.kind) ? obj : m.user.mobile;
                return null;
            }
        }
        Groups.Meta meta = new Groups.Meta(server.newId(), string(d, "metaType"), null, obj);
        m.metas.add(meta);
        m.user.mobile = "m_mobile".equals(meta.kind) ? obj : m.user.mobile;
        return map("id", meta.id, "userId", m.user.id, "metaType", meta.kind, "obj", obj, "extension", m.group.number);
    }

    /** A client's data (stage, scale), set by its managers. */
    private Object modify(BackendServer.Call call) {
        if (call.user == null) {
            return failure(3, "登录已失效，请重新登录");
        }
        List<Object> metas = new ArrayList<Object>();
        for (JsonElement e : call.object().getAsJsonArray("metaDatas")) {
            JsonObject d = e.getAsJsonObject();
            Groups.Group g = server.groups.find(string(d, "extension"));
            Groups.Member mine = g != null ? g.member(call.user) : null;
            if (mine == null || !"1".equals(mine.type)) {
                return failure(3, "无权修改该客户");
            }
            metas.add(set(g, string(d, "metaType"), d.has("userId") ? d.get("userId").getAsLong() : null, string(d, "obj")));
        }
        return ok("metaDatas", metas);
    }

    /** Sets the client's data of the kind (a stage names its category): given with key = its kind. */
    public Map<String, Object> set(Groups.Group g, String kind, Long categoryId, String obj) {
        Map<String, Object> meta = data.computeIfAbsent(g.number + "/" + kind, k -> map("id", server.newId()));
        meta.putAll(map("userId", categoryId, "metaType", kind, "key", kind, "obj", obj, "extension", g.number));
        return meta;
    }

    /** The data of the clients among the groups. */
    List<Object> data(List<Object> groups) {
        List<Object> list = new ArrayList<Object>();
        for (Object g : groups) {
            for (String kind : new String[] {"m_stage", "m_scale"}) {
                Map<String, Object> meta = data.get(((Map<?, ?>) g).get("groupId") + "/" + kind);
                if (meta != null) {
                    list.add(meta);
                }
            }
        }
        return list;
    }
}
