/*
 * Holds one announcement read from JSON. The static parse runs the shared Gson from GsonProvider
 * over a JsonElement, and the final getters return the filled fields unchanged. Every field is a
 * Long or String, so a key missing from the JSON leaves its field null, and the time fields stay
 * raw strings that are never parsed or checked.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonElement;

import cn.soldalix.groups.util.GsonProvider;

/**
 * 公告信息
 */
@SuppressWarnings("unused")
public class AnnouncementInfo {

    /**
     * Returns null instead of throwing when Gson rejects the element, so callers must check for
     * null before reading any getter.
     */
    public static AnnouncementInfo parse(JsonElement json) {
        AnnouncementInfo data;
        try {
            data = GsonProvider.getGson().fromJson(json, AnnouncementInfo.class);
        } catch (Exception ignored) {
            data = null;
        }
        return data;
    }

    public final Long getId() {
        return id;
    }

    private Long id;

    public final String getTitle() {
        return title;
    }

    private String title;

    public final String getContent() {
        return content;
    }

    private String content;

    public final String getExtension() {
        return extension;
    }

    private String extension;

    public final String getGroupId() {
        return groupId;
    }

    private String groupId;

    public final String getInternalAction() {
        return internalAction;
    }

    private String internalAction;

    public final String getStartTime() {
        return startTime;
    }

    private String startTime;

    public final String getExpireTime() {
        return expireTime;
    }

    private String expireTime;

    public final String getCreateTime() {
        return createTime;
    }

    private String createTime;

    public final String getModifyTime() {
        return modifyTime;
    }

    private String modifyTime;

    public final String getStatus() {
        return status;
    }

    private String status;
}
