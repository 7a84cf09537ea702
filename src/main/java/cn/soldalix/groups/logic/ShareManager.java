/*
 * Fills a OnekeyShare dialog from a ShareContent and shows it, with ShareContent acting as a plain
 * holder of optional share fields. Each field is copied only when it is not blank, so unset fields
 * leave the dialog's defaults. The title starts as the app's share string and is replaced only by
 * a non-blank content title. Title and text pass through MentionUtils for display, while every
 * other field is passed on as stored.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.jalrovo.gz.yuyan.R;
import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 分享管理类
 */
public final class ShareManager extends ContextHolder {

    /**
     * 构造分享管理类
     * @param context 用于控制管理类的上下文实例
     */
    public ShareManager(Context context) {
        super(context);
    }

    /**
     * 显示分享窗口
     * @param activity 显示该窗口的{@code Activity}容器
     */
    public static void showShare(Context activity, ShareContent content, String platform) {
        // A fresh dialog is built on each call, so settings from an earlier share never carry
        // over.
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        // 默认标题
        oks.setTitle(activity.getString(R.string.share));

        // StringUtils.isBlank treats null and whitespace-only values alike, so either one skips
        // the matching setter.
        String titleUrl = content.getTitleUrl();
        if (!StringUtils.isBlank(titleUrl)) {
            // 标题的超链接
            oks.setTitleUrl(titleUrl);
        }

        // Replaces the default title set above; toDisplayText converts the raw title for display,
        // and the text below gets the same conversion.
        String title = content.getTitle();
        if (!StringUtils.isBlank(title)) {
            // title标题
            oks.setTitle(MentionUtils.toDisplayText(title));
        }

        String text = content.getText();
        if (!StringUtils.isBlank(text)) {
            // text是分享文本
            oks.setText(MentionUtils.toDisplayText(text));
        }

        // When both a local path and a network URL are non-blank, both are set on the dialog.
        String imagePath = content.getImagePath();
        if (!StringUtils.isBlank(imagePath)) {
            // 分享本地图片地址
            oks.setImagePath(imagePath);
        }

        String imageUrl = content.getImageUrl();
        if (!StringUtils.isBlank(imageUrl)) {
            // 分享网络图片
            oks.setImageUrl(imageUrl);
        }

        String url = content.getUrl();
        if (!StringUtils.isBlank(url)) {
            // 分享链接
            oks.setUrl(url);
        }

        String comment = content.getComment();
        if (!StringUtils.isBlank(comment)) {
            // 评论
            oks.setComment(comment);
        }

        String site = content.getSite();
        if (!StringUtils.isBlank(site)) {
            // site是分享此内容的网站名称
            oks.setSite(site);
        }

        String siteUrl = content.getSiteUrl();
        if (!StringUtils.isBlank(siteUrl)) {
            // siteUrl是分享此内容的网站地址
            oks.setSiteUrl(siteUrl);
        }

        String filePath = content.getFilePath();
        if (!StringUtils.isBlank(filePath)) {
            oks.setFilePath(filePath);
        }

        // A non-blank platform name is handed to the dialog; a blank one leaves the platform
        // unset.
        if (!StringUtils.isBlank(platform)) {
            oks.setPlatform(platform);
        }

        // 启动分享GUI
        oks.show(activity);
    }

    /**
     * 分享内容
     */
    public static final class ShareContent {
        /**
         * Every field is optional; showShare skips any that is null or blank, and only title and
         * text are converted before display.
         */
        private String title;
        private String titleUrl;
        private String text;
        private String url;
        private String comment;
        private String site;
        private String siteUrl;
        private String imagePath;
        private String imageUrl;
        private String filePath;

        public final String getTitle() {
            return title;
        }

        public final void setTitle(String v) {
            title = v;
        }

        public final String getTitleUrl() {
            return titleUrl;
        }

        public final void setTitleUrl(String v) {
            titleUrl = v;
        }

        public final String getText() {
            return text;
        }

        public final void setText(String v) {
            text = v;
        }

        public final String getUrl() {
            return url;
        }

        public final void setUrl(String v) {
            url = v;
        }

        public final String getComment() {
            return comment;
        }

        public final String getSite() {
            return site;
        }

        public final String getSiteUrl() {
            return siteUrl;
        }

        public final String getImagePath() {
            return imagePath;
        }

        public final void setImagePath(String v) {
            this.imagePath = v;
        }

        public final String getImageUrl() {
            return imageUrl;
        }

        public final String getFilePath() {
            return filePath;
        }

        public final void setImageUrl(String v) {
            this.imageUrl = v;
        }
    }
}
