/*
 * Builds server URLs: fixed REST endpoints come from one base address, and the helper methods
 * prefix relative paths with the business or file server stored in UserInfo. When the stored value
 * is blank, they fall back to that base address. isOwnServerUrl lets callers tell whether a URL
 * points at the stored file server.
 */
package cn.soldalix.groups.logic.transport;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.UserInfo;

/**
 * 服务器地址
 * 
 */
public final class ServerUrls {

    /** 系统属性 server.url 可把服务器指向本机，默认不变 */
    private final static String baseUrl = System.getProperty("server.url", "http://server.example");

    /**
     * These constants are fixed when the class initialises, so a server.url property set after
     * first use does not change them.
     */
    public final static String authUrl = baseUrl + "/rest/aas/auth.json";
    public final static String addUserUrl = baseUrl + "/rest/user/add.json";
    public final static String vcodeUrl = baseUrl + "/rest/aas/vcode/%1$s.json";
    public final static String vcodeCheckUrl = baseUrl + "/rest/aas/vcode/check/%1$s/%2$s.json";
    public final static String forgetPwdUrl = baseUrl + "/rest/aas/forgetPwd.json";
    public final static String changePwdUrl = baseUrl + "/rest/aas/changePwd.json";
    public final static String versionCheckUrl = baseUrl + "/rest/version/check.json";

    private final static String uploadUrl = baseUrl + "/rest/file/upload.json";

    private final static String fileUrl = baseUrl + "/rest/file";

    public static String getUploadUrl() {
        String url = UserInfo.getInstance().getFileServer();
        return StringUtils.isBlank(url) ? uploadUrl : StringUtils.join(new String[] {url, "/upload.json"});
    }

    public static String getServerUrl(String url) {
        String domain = UserInfo.getInstance().getBusinessServer();
        // The path is appended with no separator, so it needs its own leading slash:
        // "/rest/x.json" becomes the server followed by "/rest/x.json".
        return StringUtils.join(new String[] {StringUtils.isBlank(domain) ? baseUrl : domain, url});
    }

    public static String getFullUrl(String url) {
        // Values starting with "http" pass through unchanged; "abc.jpg" with no file server
        // becomes the base address plus "/rest/file/abc.jpg".
        if(StringUtils.isBlank(url) || !url.startsWith("http")) {
            String fileServer = UserInfo.getInstance().getFileServer();
            url = StringUtils.join(StringUtils.isBlank(fileServer) ? fileUrl : fileServer, "/", url);
        }
        return url;
    }

    public static String buildUrl(String url) {
        return getServerUrl(url);
    }

    public static String getFileUrl(String url) {
        return getFullUrl(url);
    }

    public static String getDownloadUrl(String url) {
        return getFullUrl(url);
    }

    public static String getThumbUrl(String url) {
        if(StringUtils.isBlank(url) || !url.startsWith("http")) {
            String fileServer = UserInfo.getInstance().getFileServer();
            // Same rule as getFullUrl with "?thumb" added, so "abc.jpg" yields the file address
            // plus "/abc.jpg?thumb".
            url = String.format("%1$s/%2$s?thumb", StringUtils.isBlank(fileServer) ? fileUrl : fileServer, url);
        }
        return url;
    }

    public static String formatFileUrl(String url, Object... args) {
        String fileServer = UserInfo.getInstance().getFileServer();
        url = StringUtils.join(new String[] { StringUtils.isBlank(fileServer) ? fileUrl : fileServer, url});
        // The joined string, prefix included, goes through String.format, so %1$s placeholders in
        // the path are filled from args.
        return String.format(url, args);
    }

    public static String formatUrl(String url, Object... args) {
        url = getServerUrl(url);
        return String.format(url, args);
    }

    public static String format(String url, Object... args) {
        return formatUrl(url, args);
    }

    public static boolean isOwnServerUrl(String url) {
        String fileServer = UserInfo.getInstance().getFileServer();
        // False whenever either value is null.
        return url != null && fileServer != null && url.startsWith(fileServer);
    }

}
