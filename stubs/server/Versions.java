package server;

import static server.BackendServer.map;
import static server.BackendServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend stand-in's app versions, which the server's staff enter: the check answers the newest
 * one when it is newer than the build that asks (its User-Agent gives "version=[name(1.0_build)..."),
 * and the package is downloaded from this server. Also the welcome covers that staff add (a picture
 * on the file server and the time it shows): the check answers those newer than the id sent.
 */
public final class Versions {

    private static final Pattern BUILD = Pattern.compile("version=\\[[^(]*\\([^_)]*_(\\d+)\\)");

    private static final class Version {
        final int buildCount;
        final String name;
        final String desc;
        final int status;
        final byte[] apk;

        Version(int buildCount, String name, String desc, int status, byte[] apk) {
            this.buildCount = buildCount;
            this.name = name;
            this.desc = desc;
            this.status = status;
            this.apk = apk;
        }
    }

    private final List<Version> versions = new CopyOnWriteArrayList<Version>();

    private final List<Map<String, Object>> covers = new CopyOnWriteArrayList<Map<String, Object>>();

    private final BackendServer server;

    Versions(BackendServer server) {
        this.server = server;
        server.route("GET", "/rest/cover/check.json", call -> {
            long since = call.query("id") != null ? Long.parseLong(call.query("id")) : 0;
            List<Object> answer = new ArrayList<Object>();
            for (Map<String, Object> cover : covers) {
                if ((Long) cover.get("id") > since) {
                    answer.add(cover);
                }
            }
            return ok("covers", answer);
        });
        server.route("GET", "/rest/version/check.json", call -> {
            Matcher m = BUILD.matcher(String.valueOf(call.header("User-Agent")));
            int build = m.find() ? Integer.parseInt(m.group(1)) : 0;
            Version newest = null;
            for (Version v : versions) {
                if (v.buildCount > build && (newest == null || v.buildCount > newest.buildCount)) {
                    newest = v;
                }
            }
            List<Object> answer = new ArrayList<Object>();
            if (newest != null) {
                answer.add(map("buildCount", newest.buildCount, "currentVersion", newest.name,
                        "downLoadUrl", server.getUrl() + "/rest/version/apk/" + newest.buildCount + ".apk",
                        "fileSize", newest.apk.length, "status", newest.status, "versionDesc", newest.desc));
            }
            return ok("versions", answer);
        });
        server.route("GET", "/rest/version/apk/{}.apk", call -> {
            for (Version v : versions) {
                if (String.valueOf(v.buildCount).equals(call.param(0))) {
                    call.send("application/vnd.android.package-archive", v.apk);
                    return null;
                }
            }
            call.exchange.sendResponseHeaders(404, -1);
            return null;
        });
    }

    /** Adds a version of the app; status 5 makes the update a forced one. */
    public void add(int buildCount, String name, String desc, int status, byte[] apk) {
        versions.add(new Version(buildCount, name, desc, status, apk));
    }

    /** Adds a welcome cover: the picture (a file of the file server), shown from begin to end (milliseconds). */
    public void addCover(String fileId, long begin, long end) {
        covers.add(map("id", server.newId(), "fileId", fileId, "beginTime", BackendServer.time(begin),
                "endTime", BackendServer.time(end)));
    }
}
