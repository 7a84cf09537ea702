package server;

import static server.BackendServer.map;
import static server.BackendServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The backend stand-in's regions, which the server's staff enter: provinces, their cities and the
 * cities' areas (districts), each with an id.
 */
public final class Regions {

    /** A province, city or area: its parent is 0 for a province. */
    private static final class Region {
        final long id;
        final long parent;
        final String name;

        Region(long id, long parent, String name) {
            this.id = id;
            this.parent = parent;
            this.name = name;
        }
    }

    private final BackendServer server;
    private final Map<Long, Region> regions = new ConcurrentHashMap<Long, Region>();

    Regions(BackendServer server) {
        this.server = server;
        server.route("GET", "/rest/common/query/province.json", call -> ok("provinces",
                list(0, "provinceId", "province"), "ts", System.currentTimeMillis()));
        server.route("GET", "/rest/common/query/city.json", call -> ok("citys",
                list(Long.parseLong(call.query("provinceId")), "cityId", "city"), "ts", System.currentTimeMillis()));
        server.route("GET", "/rest/common/query/area.json", call -> ok("areas",
                list(Long.parseLong(call.query("cityId")), "areaId", "area"), "ts", System.currentTimeMillis()));
    }

    /** Adds the area of the city of the province (each made when it is new) and gives the area's id. */
    public long addArea(String province, String city, String area) {
        return region(region(region(0, province), city), area);
    }

    /** The name of the region with this id, or null. */
    public String name(Long id) {
        Region r = id != null ? regions.get(id) : null;
        return r != null ? r.name : null;
    }

    /** The names of the region and the regions it lies in, from the province down, e.g. 广东省广州市天河区. */
    public String fullName(long id) {
        Region r = regions.get(id);
        return r == null ? "" : fullName(r.parent) + r.name;
    }

    private long region(long parent, String name) {
        for (Region r : regions.values()) {
            if (r.parent == parent && r.name.equals(name)) {
                return r.id;
            }
        }
        Region r = new Region(server.newId(), parent, name);
        regions.put(r.id, r);
        return r.id;
    }

    private List<Object> list(long parent, String idName, String nameName) {
        List<Object> list = new ArrayList<Object>();
        for (Region r : regions.values()) {
            if (r.parent == parent) {
                list.add(map(idName, r.id, nameName, r.name, "parentId", parent));
            }
        }
        return list;
    }
}
