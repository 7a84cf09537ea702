/*
 * Keeps a file cache of page metadata (title, description, icon) for URLs, stored under the app's
 * files directory and named by a hash of the normalized URL. getUrlInfo returns an entry read from
 * that cache when its code is 1. If no cache file exists and no fetch for that URL is pending, it
 * sends a GET to the html endpoint, adds the URL to pendingUrls and returns null. onResponse
 * removes the URL from pendingUrls, sets code 1 only when the returned title or description is
 * non-empty (0 otherwise), and writes the JSON to the cache file. One shared instance is created
 * lazily.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import cn.rallatra.android.framework.util.HashUtils;
import cn.rallatra.android.framework.util.NetworkUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.HtmlResponse;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse.ResponseListener;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 +------------------------------------------------------------------------------
 * URLInfo 管理
 +------------------------------------------------------------------------------
 */
public class URLInfoManager extends ContextHolder implements ResponseListener {

    /**
     * volatile makes sure that threads passing the unsynchronized null check in getInstance see a
     * fully constructed instance.
     */
    private static volatile URLInfoManager instance;

    /**
     * 正在获取中的URL
     */
    private ArrayList<String> pendingUrls;

    /**
     * 构造函数
     */
    private URLInfoManager(Context context) {
        super(context);
    }

    /**
     * Double-checked locking. Only the first caller's context is stored; contexts passed on later
     * calls are ignored.
     */
    public static URLInfoManager getInstance(Context context) {
        if (instance == null) {
            synchronized (URLInfoManager.class) {
                if (instance == null) {
                    instance = new URLInfoManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * 获取对应的Url信息。 如果本地缓存中存在则直接返回，否则会从服务器端提取html信息, 并返回null
     *
     * @param url   请求的Url
     * @param refer Referracy
     * @return 如果从本地缓存返回则不为null
     */
    @SuppressWarnings("unused")
    public final URLInfo getUrlInfo(String url, String refer) {
        URLInfo info = null;
        final String normalUrl = normalizeUrl(url);
        @SuppressWarnings("unused")
        long t1 = SystemClock.uptimeMillis();
        InfoResult result = null;
        File file = getCacheFile(getContext(), normalUrl);
        // If the file exists but holds code 0, loadInfo returns null. Because the file exists, no
        // new fetch is sent either, so such a URL keeps returning null until its file is removed.
        if (file.exists() && file.length() > 0) {
            URLInfo ui = loadInfo(file);
            if (ui != null) {
                result = new InfoResult(ui, false);
            }
        } else if (pendingUrls == null || !pendingUrls.contains(normalUrl)) {
            ResponseHeader header = new ResponseHeader();
            // onResponse does not check this code; it relies on the extra always being a
            // URLInfoRequest.
            header.setType(3328);
            URLInfoRequest r = new URLInfoRequest();
            r.setUrl(normalUrl);
            r.setRefer(refer);
            header.setExtra(r);

            // 0: GET
            GsonRequest request = new GsonRequest(getContext(), 0,
                    ServerUrls.formatFileUrl("/html.json?url=%1$s", Uri.encode(normalUrl)),
                    null, header, new ResponseDispatcher(this, null),
                    HtmlResponse.class);
            MGApp.getRequestQueue().add(request);

            // Creates the URLInfos directory now so that onResponse can open a FileWriter inside
            // it.
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (pendingUrls == null) {
                pendingUrls = new ArrayList<String>();
            }
            pendingUrls.add(normalUrl);
            // A result with no info, so the caller gets null and is expected to ask again later.
            result = new InfoResult(null, true);
        } else {
            // 请求中
        }

        if (result != null) {
            info = result.getInfo();
        }
        return info;
    }

    @Override
    public final synchronized void onResponse(TransportResponse response) {
        // The URL is removed from the pending list before the body is checked. A failed reply
        // therefore allows a new fetch on the next getUrlInfo call.
        URLInfoRequest request = (URLInfoRequest) response.getHeader().getExtra();
        if (pendingUrls != null) {
            pendingUrls.remove(request.getUrl());
        }

        HtmlResponse data = (HtmlResponse) response.getData();
        // A missing reply or one with a code other than 1 writes no file, so the URL stays
        // uncached.
        if (data != null && 1 == data.getCode()) {
            JsonObject html = data.getHtml();
            // A reply without html still gets a file, holding only code 0, so later lookups return
            // null without fetching again.
            if (html == null) {
                html = new JsonObject();
                html.addProperty("code", 0);
            } else {
                String title = null;
                if (html.has("title")) {
                    JsonElement je = html.get("title");
                    if (je.isJsonPrimitive()) {
                        title = je.getAsJsonPrimitive().getAsString();
                    }
                }

                String description = null;
                // The description is read only when the title is missing or empty; one non-empty
                // field is enough to mark the entry usable.
                if (title == null || title.length() <= 0) {
                    if (html.has("description")) {
                        JsonElement je = html.get("description");
                        if (je.isJsonPrimitive()) {
                            description = je.getAsJsonPrimitive().getAsString();
                        }
                    }
                }

                if ((title != null && title.length() > 0) || (description != null && description.length() > 0)) {
                    html.addProperty("code", data.getCode());
                } else {
                    html.addProperty("code", 0);
                }
            }

            // The overload that takes a section ignores it, so this is the same file getUrlInfo
            // looks up.
            File file = getCacheFile(getContext(), request.getUrl(), request.getRefer());

            JsonWriter jw = null;
            try {
                // false overwrites any existing file instead of appending to it.
                jw = new JsonWriter(new FileWriter(file, false));
                GsonProvider.getGson().toJson(html, jw);
            } catch (Exception e) {
                Logger.error("URLInfoManager", "toJson error", e);
            } finally {
                NetworkUtils.closeQuietly(jw);
            }
        }
    }

    /**
     * Returns an entry only when it parses and its code is 1. Corrupt JSON deletes the file so the
     * next lookup fetches again; other errors keep the file and return null.
     */
    private static URLInfo loadInfo(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            URLInfo ui = GsonProvider.getGson().fromJson(new InputStreamReader(fis), URLInfo.class);
            if (ui != null && ui.getCode() == 1) {
                return ui;
            }
        } catch (JsonSyntaxException e) {
            Logger.error("URLInfoManager", "fromFile error", e);

            // 内容已经被破坏了
            NetworkUtils.closeQuietly(fis);
            NetworkUtils.deleteFile(file);

        } catch (Exception e) {
            Logger.error("URLInfoManager", "fromFile error", e);
        } finally {
            NetworkUtils.closeQuietly(fis);
        }
        return null;
    }

    private static File getCacheFile(Context context, String url) {
        // The hash of the URL's bytes in the platform charset is the file name, so equal
        // normalized URLs map to the same file.
        String fn = HashUtils.hash(url.getBytes());
        File file = new File(context.getFilesDir(), String.format("URLInfos/%s", fn));
        return file;
    }

    private static File getCacheFile(Context context, String url, String section) {
        return getCacheFile(context, url);
    }

    /**
     * Expects a non-null url; a null argument throws at startsWith.
     */
    public static String normalizeUrl(String url) {
        if (!url.startsWith("http")) {
            url = String.format("http://%s", url);
        }
        return url;
    }

    /**
     * URL Info cache data
     */
    public static final class InfoResult {
        private URLInfo info;
        private boolean pending;

        public InfoResult(URLInfo info, boolean pending) {
            this.info = info;
            this.pending = pending;
        }

        public final URLInfo getInfo() {
            return this.info;
        }
    }

    /**
     * URLInfo.
     */
    public static class URLInfo {
        private String title;

        private String description;

        private String ico;

        private int code;

        public final String getTitle() {
            return title;
        }

        public final String getDescription() {
            return description;
        }

        public final String getIco() {
            return ico;
        }

        final int getCode() {
            return code;
        }
    }

    /**
     * Carried as the header extra, so onResponse knows which URL a reply belongs to.
     */
    public static final class URLInfoRequest {
        private String url;
        private String refer;

        public final String getUrl() {
            return url;
        }

        public final void setUrl(String url) {
            this.url = url;
        }

        public final String getRefer() {
            return refer;
        }

        public final void setRefer(String refer) {
            this.refer = refer;
        }
    }
}
