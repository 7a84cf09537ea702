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
 * The backend stand-in's class timetables: a week of five days, the morning's four lessons and the
 * afternoon's three; each cell holds the subject that the class's managers saved for that day and
 * lesson (courseOrder), blank until then.
 */
public final class CourseTables {

    private static final List<String> DAYS = List.of("周一", "周二", "周三", "周四", "周五");
    private static final String[] SECTIONS = {"上午", "下午"};
    private static final int[] LESSONS = {4, 3};

    /** The subjects by class number and "week/courseOrder". */
    private final Map<String, Map<String, String>> tables = new ConcurrentHashMap<String, Map<String, String>>();

    CourseTables(BackendServer server) {
        server.route("GET", "/rest/coursetable/list/{}.json", call -> table(call.param(0)));
        server.route("POST", "/rest/coursetable/addNew.json", call -> {
            for (JsonElement e : call.json().getAsJsonArray()) {
                JsonObject cell = e.getAsJsonObject();
                Groups.Group g = server.groups.find(string(cell, "groupId"));
                Groups.Member mine = g != null && call.user != null ? g.member(call.user) : null;
                if (mine == null || !"1".equals(mine.type)) {
                    return failure(3, "无权修改该课程表");
                }
                tables.computeIfAbsent(g.number, k -> new ConcurrentHashMap<String, String>())
                        .put(string(cell, "week") + "/" + string(cell, "courseOrder"), string(cell, "course"));
            }
            return table(string(call.json().getAsJsonArray().get(0).getAsJsonObject(), "groupId"));
        });
    }

    /** The class's timetable: a row a section, a line of cells (one a day) a lesson. */
    private Object table(String number) {
        Map<String, String> subjects = tables.getOrDefault(number, Map.of());
        List<Object> rows = new ArrayList<Object>();
        int order = 0;
        for (int s = 0; s < SECTIONS.length; s++) {
            List<Object> lines = new ArrayList<Object>();
            for (int lesson = 0; lesson < LESSONS[s]; lesson++) {
                order++;
                List<Object> cells = new ArrayList<Object>();
                for (int day = 1; day <= DAYS.size(); day++) {
                    cells.add(map("course", subjects.getOrDefault(day + "/" + order, ""), "status", "1", "groupId", number,
                            "type", "1", "week", String.valueOf(day), "courseOrder", String.valueOf(order)));
                }
                lines.add(cells);
            }
            rows.add(map("id", String.valueOf(s + 1), "name", SECTIONS[s], "type", "1", "data", lines));
        }
        return ok("courseTable", map("tableName", "课程表", "tableTitle", DAYS, "rows", rows), "ts", System.currentTimeMillis());
    }
}
