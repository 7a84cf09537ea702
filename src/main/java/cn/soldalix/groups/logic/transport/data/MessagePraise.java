/*
 * Models one praise or forward record on a message. It holds the acting user's id, name, avatar,
 * type and role, the group, timestamps, the isPraise and isForward flags, and a total count.
 * MessageInfo also uses this class as the element type of both praises and toUsers.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 点赞信息
 */
public final class MessagePraise {

    private static final String TAG = "Praise";

    private Long id;

    /** 消息id */
    private Long msgId;

    /** 用户id */
    private Long userId;

    /** 用户名称 */
    private String name;

    /** 用户头像 */
    private String avatar;

    /** 群组id */
    private String groupId;

    /** 创建时间 */
    private String createTime;

    /** 修改时间 */
    private String lastModifyTime;

    /** 用户类型 */
    private String userType;

    /** 类型 */
    private String type;

    private String status;

    /** 是否点赞 */
    private Integer isPraise;

    /** 是否转发 */
    private Integer isForward;

    /** 对应的消息id */
    private String refId;
    
    /** 点赞总数*/
    private Integer count;

    /**
     * refId is a String while msgId is a Long. Both identify messages, but neither is derived from
     * the other.
     */
    public final String getRefId() {
        return refId;
    }
    /**
     * isPraise and isForward are Integer flags that are null when absent, so a check such as
     * getIsPraise() == 1 throws NullPointerException on unboxing.
     */
    public final void setIsPraise(Integer isPraise) {
        this.isPraise = isPraise;
    }
    public final void setId(Long id) {
        this.id = id;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public final String getStatus() {
        return status;
    }

    public final void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public final void setRefId(String refId) {
        this.refId = refId;
    }

    public final Long getId() {
        return id;
    }

    public final void setUserId(Long userId) {
        this.userId = userId;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final Long getMsgId() {
        return msgId;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final Long getUserId() {
        return userId;
    }

    public final void setAvatar(String avatar) {
        this.avatar = avatar;
    }
    public final String getName() {
        return name;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getAvatar() {
        return avatar;
    }

    public final void setUserType(String userType) {
        this.userType = userType;
    }
    public final Integer getIsPraise() {
        return isPraise;
    }
    public final Integer getIsForward() {
        return isForward;
    }

    public final String getCreateTime() {
        return createTime;
    }
    public final String getLastModifyTime() {
        return lastModifyTime;
    }

    public final String getType() {
        return type;
    }
    public final String getUserType() {
        return userType;
    }
    /**
     * count is read as sent in each record, and nothing in this class sums or computes it.
     */
    public final Integer getCount() {
        return count;
    }

    public final String getGroupId() {
        return groupId;
    }

    /** 群组名称 */
    private String groupName;

    /**
     * groupName and role have getters only, so their values arrive only through JSON.
     */
    public final String getGroupName() {
        return groupName;
    }

    /** 角色 */
    private Integer role;

    public final Integer getRole() {
        return role;
    }
}
