/*
 * Represents one reply, with status inherited from StatusBean. A reply can be read from JSON, or
 * built by the caller through the setters and then serialized. It keeps two groups of identity
 * fields: userId, userName and avatar, and fromUserId, fromUserName, fromUserAvatar and
 * fromClientId. Each field is set on its own, and no setter derives one group from the other.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

@SuppressWarnings("unused")
public final class ReplyInfo extends StatusBean {

    /**
     * id, parentId, userId and fromUserId are Long wrappers, so their getters return null for
     * values never set or absent from the JSON, and unboxing such a value to long throws.
     */
    public final Long getId() {
        return id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    /**
     * Stores the caller's list itself, not a copy, and getNotify returns that same list, so a
     * change made through either side shows up in this reply.
     */
    public final void setNotify(List<String> notify) {
        this.notify = notify;
    }

    public final Long getParentId() {
        return parentId;
    }

    public final void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final String getContent() {
        return content;
    }

    public final void setUserId(Long userId) {
        this.userId = userId;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    public final Long getUserId() {
        return userId;
    }

    public final void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    private Long id;

    public final void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public final String getUserName() {
        return userName;
    }

    public final void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public final String getAvatar() {
        return avatar;
    }

    public final void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    public final Long getFromUserId() {
        return fromUserId;
    }

    /**
     * fromClientId is a String while fromUserId is a Long, and nothing here converts one into the
     * other.
     */
    public final void setFromClientId(String fromClientId) {
        this.fromClientId = fromClientId;
    }

    public final String getFromUserName() {
        return fromUserName;
    }

    public final void setRefId(String refId) {
        this.refId = refId;
    }

    public final String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public final String getFromClientId() {
        return fromClientId;
    }

    public final void setExtension(String extension) {
        this.extension = extension;
    }

    public final String getRefId() {
        return refId;
    }

    public final String getGroupId() {
        return groupId;
    }

    /**
     * createTime and modifyTime only have getters, so they come from parsed JSON and stay null on
     * replies built with new.
     */
    public final String getCreateTime() {
        return createTime;
    }

    public final String getModifyTime() {
        return modifyTime;
    }

    public final List<String> getNotify() {
        return notify;
    }

    private List<String> notify;

    private Long parentId;

    private String content;

    private Long userId;

    private String userName;

    private String avatar;

    private Long fromUserId;

    private String fromUserName;

    private String fromUserAvatar;

    private String fromClientId;

    private String refId;

    private String groupId;

    private String extension;

    private String createTime;

    private String modifyTime;


    public final String getExtension() {
        return extension;
    }

    /** 回复的那条回复的id */
    private Long replyToId;

    /**
     * Null unless set through setReplyToId or present in the parsed JSON.
     */
    public final Long getReplyToId() {
        return replyToId;
    }

    public final void setReplyToId(Long replyToId) {
        this.replyToId = replyToId;
    }
}
