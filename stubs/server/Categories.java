package server;

import static server.BackendServer.map;
import static server.BackendServer.ok;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend stand-in's categories, which the server's staff enter, by kind: subjects ("1"),
 * school types and entry years ("3"), ... The query answers all of a kind.
 */
public final class Categories {

    private final BackendServer server;
    private final Map<String, List<Map<String, Object>>> byKind = new ConcurrentHashMap<String, List<Map<String, Object>>>();

    Categories(BackendServer server) {
        this.server = server;
        server.route("GET", "/rest/category/query/{}.json", call ->
                ok("categorys", byKind.getOrDefault(call.param(0), List.of()), "ts", System.currentTimeMillis()));
    }

    /** Adds a category of the kind and gives its id; status is what the kind keeps in it (an entry year's flag). */
    public long add(String kind, String name, String status) {
        long id = server.newId();
        byKind.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<Map<String, Object>>())
                .add(map("id", id, "name", name, "type", kind, "status", status));
        return id;
    }
}
