/*
 * Setters only store their values, and disableSSOWhenAuthorize only sets a flag; show() writes
 * them all into one info log line, where the real OnekeyShare opens its share panel.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for ShareSDK's OnekeyShare (a share service, not rebuilt): it keeps what is to be shared
 * and show() only logs it; nothing is shown and nothing is sent.
 */
public class OnekeyShare {

    private static final String TAG = "OnekeyShare";

    private String title;
    private String titleUrl;
    private String text;
    private String imagePath;
    private String imageUrl;
    private String url;
    private String comment;
    private String site;
    private String siteUrl;
    private String filePath;
    private String platform;
    private boolean ssoDisabled;

    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void show(Context context) {
        Log.i(TAG, String.format("share to %s (sso %s): title=%s titleUrl=%s text=%s imagePath=%s imageUrl=%s"
                        + " url=%s comment=%s site=%s siteUrl=%s filePath=%s",
                platform, ssoDisabled ? "off" : "on", title, titleUrl, text, imagePath, imageUrl,
                url, comment, site, siteUrl, filePath));
    }
}
