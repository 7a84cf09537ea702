package server;

import static server.BackendServer.failure;
import static server.BackendServer.map;
import static server.BackendServer.ok;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend stand-in's file server: a multipart upload (part "file") gets an id, and the file is
 * downloaded by that id (the same bytes for a thumbnail, "?thumb").
 */
public final class Files {

    /** A file held by the server. */
    public static final class StoredFile {
        public final String name;
        public final String contentType;
        public final byte[] bytes;

        public StoredFile(String name, String contentType, byte[] bytes) {
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern CONTENT_TYPE = Pattern.compile("(?i)Content-Type:\\s*(\\S+)");

    private final BackendServer server;
    private final Map<String, StoredFile> files = new ConcurrentHashMap<String, StoredFile>();
    private final Set<String> downloaded = ConcurrentHashMap.newKeySet();

    Files(BackendServer server) {
        this.server = server;
        server.route("POST", "/rest/file/upload.json", call -> {
            Matcher b = BOUNDARY.matcher(String.valueOf(call.header("Content-Type")));
            StoredFile file = b.find() ? filePart(call.bytes(), b.group(1)) : null;
            if (file == null) {
                return failure(2, "没有文件");
            }
            return ok("file", map("id", add(file)));
        });
        server.route("GET", "/rest/file/{}", call -> {
            StoredFile file = files.get(call.param(0));
            if (file == null) {
                call.exchange.sendResponseHeaders(404, -1);
                return null;
            }
            downloaded.add(call.param(0));
            call.send(file.contentType, file.bytes);
            return null;
        });
    }

    /** Holds a file and gives its id. */
    public String add(StoredFile file) {
        String id = String.valueOf(server.newId());
        files.put(id, file);
        return id;
    }

    /** The file with this id, or null. */
    public StoredFile get(String id) {
        return id != null ? files.get(id) : null;
    }

    /** Whether the file with this id was downloaded. */
    public boolean downloaded(String id) {
        return downloaded.contains(id);
    }

    /** The part named "file" of a multipart/form-data body. */
    private static StoredFile filePart(byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                return null;
            }
            String headers = text.substring(start, headersEnd);
            if (headers.contains("name=\"file\"")) {
                Matcher name = FILE_NAME.matcher(headers);
                Matcher type = CONTENT_TYPE.matcher(headers);
                byte[] bytes = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, bytes, 0, bytes.length);
                return new StoredFile(name.find() ? name.group(1) : "file",
                        type.find() ? type.group(1) : "application/octet-stream", bytes);
            }
            start = next + 2;
        }
        return null;
    }
}
