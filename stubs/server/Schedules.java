package server;

import static server.BackendServer.failure;
import static server.BackendServer.map;
import static server.BackendServer.ok;
import static server.BackendServer.string;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend stand-in's schedules, read from the groups' posts: meeting rooms, which the server's
 * staff enter for a group and which a meeting post ("1040") books for its time, and week plans
 * ("1034"), one a member and week, each with a link to the week log ("1035") of each of its days.
 */
public final class Schedules {

    private static final String[] DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private final BackendServer server;
    /** The meeting rooms of each group, by the group's number. */
    private final Map<String, List<Map<String, Object>>> rooms = new ConcurrentHashMap<String, List<Map<String, Object>>>();

    Schedules(BackendServer server) {
        this.server = server;
        // The group's rooms for a time: "1" free, "2" booked by a meeting at that time.
        server.route("POST", "/rest/meeting/list/meetingRoom.json", call -> {
            JsonObject o = call.object();
            Groups.Group g = server.groups.find(string(o, "groupId"));
            if (g == null || call.user == null || g.member(call.user) == null) {
                return failure(3, "你不在该群中");
            }
            JsonObject time = o.getAsJsonObject("addressDate");
            long start = BackendServer.millis(string(time, "startTime"));
            long end = BackendServer.millis(string(time, "endTime"));
            List<Object> list = new ArrayList<Object>();
            for (Map<String, Object> room : rooms.getOrDefault(g.number, List.of())) {
                boolean booked = false;
                for (JsonObject b : bookings(g, room.get("id"))) {
                    booked |= BackendServer.millis(string(b, "startTime")) < end && start < BackendServer.millis(string(b, "endTime"));
                }
                list.add(map("id", room.get("id"), "name", room.get("name"), "status", booked ? "2" : "1"));
            }
            return ok("rooms", list);
        });
        // A room's bookings: each meeting's title and time.
        server.route("GET", "/rest/meeting/listRoomReserve/{}.json", call -> {
            for (List<Map<String, Object>> list : rooms.values()) {
                for (Map<String, Object> room : list) {
                    if (String.valueOf(room.get("id")).equals(call.param(0))) {
                        List<Object> dates = new ArrayList<Object>();
                        for (JsonObject b : bookings(server.groups.find((String) room.get("groupId")), room.get("id"))) {
                            dates.add(map("name", string(b, "title"), "startTime", string(b, "startTime"),
                                    "endTime", string(b, "endTime")));
                        }
                        return ok("addressDates", dates);
                    }
                }
            }
            return failure(2, "该会议室不存在");
        });
        // A member may plan a week once: the week that starts at ts must hold no plan of the member's yet.
        server.route("GET", "/rest/weekplan/check/{}/{}.json", call -> {
            Groups.Group g = server.groups.find(call.param(0));
            if (g == null || call.user == null || g.member(call.user) == null) {
                return failure(3, "你不在该群中");
            }
            long week = Long.parseLong(call.query("ts"));
            for (JsonObject plan : posts(g, "1034")) {
                if (plan.get("fromUserId").getAsLong() == Long.parseLong(call.param(1))) {
                    for (JsonElement t : plan.getAsJsonArray("times")) {
                        JsonObject time = t.getAsJsonObject();
                        if ("start".equals(string(time, "type")) && BackendServer.millis(string(time, "setTime")) == week) {
                            return failure(2, "该周的计划已经发布");
                        }
                    }
                }
            }
            return ok();
        });
    }

    /** The group's posts of the type, as the phones read them. */
    private List<JsonObject> posts(Groups.Group g, String type) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (String json : server.messages.posts(g)) {
            JsonObject post = JsonParser.parseString(json).getAsJsonObject();
            if (type.equals(string(post, "type"))) {
                list.add(post);
            }
        }
        return list;
    }

    /** The times that the group's meetings booked the room for, each with the meeting's title. */
    private List<JsonObject> bookings(Groups.Group g, Object roomId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject meeting : posts(g, "1040")) {
            for (JsonElement e : meeting.getAsJsonArray("addressDates")) {
                JsonObject date = e.getAsJsonObject();
                if (String.valueOf(roomId).equals(string(date, "addressId"))) {
                    date.addProperty("title", string(meeting, "title"));
                    list.add(date);
                }
            }
        }
        return list;
    }

    /**
     * The links that a week plan's card offers, as the phones keep a message's links (its behavior,
     * which they read from orgName): one a day of the plan's week, each opening that day's week log
     * ("message:1035") with the day and the plan's id.
     */
    String weekLogLinks(Map<String, Object> plan) {
        long start = 0;
        long end = 0;
        for (Object t : (List<?>) plan.get("times")) {
            Map<?, ?> time = (Map<?, ?>) t;
            long millis = BackendServer.millis((String) time.get("setTime"));
            start = "start".equals(time.get("type")) ? millis : start;
            end = "end".equals(time.get("type")) ? millis : end;
        }
        List<Object> links = new ArrayList<Object>();
        Calendar day = Calendar.getInstance();
        for (day.setTimeInMillis(start); day.getTimeInMillis() <= end; day.add(Calendar.DAY_OF_MONTH, 1)) {
            links.add(map("name", DAYS[day.get(Calendar.DAY_OF_WEEK) - 1] + "日志", "internalUrl", "message:1035",
                    "data", map("time", BackendServer.time(day.getTimeInMillis()), "msgId", plan.get("id"))));
        }
        return server.toJson(links);
    }

    /** Adds a meeting room to the group (a school's or a class's), and gives its id. */
    public long addRoom(Groups.Group g, String name) {
        long id = server.newId();
        rooms.computeIfAbsent(g.number, k -> new CopyOnWriteArrayList<Map<String, Object>>())
                .add(map("id", id, "name", name, "groupId", g.number));
        return id;
    }
}
