/*
 * Models one group message as exchanged with the server. It holds the sender and group identity,
 * category, title, content, read and review counters, and scoring. It also holds attached media,
 * times, addresses, a position, a table, replies, praises and nested child messages, plus
 * forwarding and organisation fields. It is built from JSON through the shared Gson instance,
 * either from a raw string via parse or from an already parsed JsonElement via fromJsonElement,
 * and written back with toJson. Both readers log failures under TAG and return null. children
 * holds further MessageInfo objects, so one parse can build a whole tree of messages.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonElement;

import java.util.List;

public class MessageInfo extends StatusBean {

    /**
     * Log tag that both parse methods pass to Logger.error.
     */
    private static final String TAG = "Message";

    /**
     * Holds a message's table as a list of strings in data. Neither this class nor the table field
     * has a getter, only setters, so a parsed table cannot be read back through MessageInfo.
     */
    public static final class MessageTable {

        private List<String> data;

        public final void setData(List<String> data) {
            this.data = data;
        }
    }

    private Long id;

    /** 用户id */
    private Long userId;

    /**
     * parentId is a Long, like id, so compare these ids with equals and not ==. For example, two
     * Long values of 1000 from separate parses are distinct objects, and == on them is false.
     */
    private Long parentId;

    /** 用户姓名 */
    private String userName;

    /** 用户头像 */
    private String userAvatar;

    /** 群组id */
    private String groupId;

    /** 群组名称 */
    private String groupName;

    /** 消息类型 */
    private String type;

    /** 消息分类名称 */
    private String categoryName;

    /** 消息分类id */
    private Long categoryId;

    /** 标签 */
    private List<String> tagging;

    /**
     * refId is a String while id and parentId are Long, so matching refId against them needs
     * String.valueOf or parsing.
     */
    private String refId;

    /** 推送的用户 */
    private List<MessagePraise> toUsers;

    /**
     * position is a single MessagePosition, and it is null when the message JSON has no position.
     */
    private MessagePosition position;

    private MessageTable table;

    /** 消息标题 */
    private String title;

    /** 消息内容 */
    private String content;

    /** 级别 */
    private String level;

    /** 扩展属性 */
    private String extension;

    /** 是否私密消息 */
    private String isPrivate;

    /** 扩展类型 */
    private String extensionType;

    private String internalAction;

    /** 是否已读 */
    private Integer readed;

    /** 阅读数 */
    private Integer readCount;

    /**
     * childCount is read straight from JSON. Nothing here ties it to children.size(), so the two
     * are set independently and can differ.
     */
    private Integer childCount;

    /** 评论数 */
    private Integer reviewCount;

    /** 分数 */
    private Integer score;
    
    /** 是否评分 */
    private Integer isScore;

    /** 需要通知的用户id */
    private List<String> notify;

    /** 来源用户头像 */
    private String fromUserAvatar;

    /** 来源用户id */
    private Long fromUserId;

    /** 来源用户名称 */
    private String fromUserName;

    /** 来源客户端id */
    private String fromClientId;

    /** 业务名称 */
    private String businessName;

    /** 创建时间 */
    private String createTime;

    /** 修改时间 */
    private String modifyTime;

    /** 原消息id */
    private Long originalId;

    /** 原消息用户名 */
    private String originalUserName;
    
    /** 回复列表 */
    private List<ReplyInfo> replys;
    
    /** 点赞列表 */
    private List<MessagePraise> praises;

    /**
     * setMedias stores the given list reference, so later edits to that list change this message.
     */
    private List<MessageMedia> medias;

    private List<MessageTime> times;

    /**
     * Uses the same AddressDate type as AddressResp.addressDates, so address entries parse the
     * same way in both places.
     */
    private List<AddressDate> addressDates;
    
    /**
     * praiseCount and shareCount are Integers left null when absent. praiseCount is read from JSON
     * and is not computed from praises.size().
     */
    private Integer praiseCount;
    private Integer shareCount;
    
    /** 子消息列表 */
    private List<MessageInfo> children;
    
    /**
     * Use this for a JsonElement already taken out of a larger response. On any exception it logs
     * under TAG and returns null instead of throwing.
     */
    public static MessageInfo fromJsonElement(JsonElement element) {
        MessageInfo info = null;
        try {
            info = cn.soldalix.groups.util.GsonProvider.getGson().fromJson(element, MessageInfo.class);
        } catch (Exception e) {
            cn.soldalix.groups.util.Logger.error(TAG, "fromJson error", e);
            info = null;
        }
        return info;
    }
    /**
     * String counterpart of fromJsonElement, with the same log-and-return-null handling on
     * failure.
     */
    public static MessageInfo parse(String json) {
        MessageInfo info = null;
        try {
            info = cn.soldalix.groups.util.GsonProvider.getGson().fromJson(json, MessageInfo.class);
        } catch (Exception e) {
            cn.soldalix.groups.util.Logger.error(TAG, "fromJson error", e);
            info = null;
        }
        return info;
    }
    public final String getUserAvatar() {
        return userAvatar;
    }

    public final String getBusinessName() {
        return businessName;
    }
    public final Integer getShareCount() {
        return shareCount;
    }

    public final Integer getChildCount() {
        return childCount;
    }
    public final Long getCategoryId() {
        return categoryId;
    }

    /**
     * isPrivate is a String, not a boolean or an Integer, so its value is whatever text the server
     * sends; compare it with equals.
     */
    public final String getIsPrivate() {
        return isPrivate;
    }
    /**
     * readed is an Integer flag that stays null when the server omits it, and a test such as
     * getReaded() == 1 then throws NullPointerException on unboxing.
     */
    public final Integer getReaded() {
        return readed;
    }

    public final Integer getReadCount() {
        return readCount;
    }
    public final String getGroupName() {
        return groupName;
    }

    public final String getCategoryName() {
        return categoryName;
    }
    public final Integer getReviewCount() {
        return reviewCount;
    }

    /**
     * score and isScore are both Integers that may be null when absent, so guard each one before
     * unboxing it.
     */
    public final Integer getScore() { return score; }
    public final Integer getIsScore() { return isScore; }
    
    public final String getInternalAction() {
        return internalAction;
    }

    /**
     * originalId is a Long, while sourceMsgId and originId further down are Strings. Each is
     * filled from its own key, and none is derived from another.
     */
    public final Long getOriginalId() {
        return originalId;
    }

    public final String getOriginalUserName() {
        return originalUserName;
    }

    public final MessagePosition getPosition() {
        return position;
    }

    public final List<ReplyInfo> getReplys() {
        return replys;
    }

    public final List<MessagePraise> getPraises() {
        return praises;
    }
    /**
     * Nested messages of the same type, which Gson parses recursively, so each child may carry its
     * own children.
     */
    public final List<MessageInfo> getChildren() { return children; }
    public final List<MessageTime> getTimes() {
        return times;
    }

    public final String getLevel() {
        return level;
    }

    public final List<AddressDate> getAddressDates() {
        return addressDates;
    }
    public final Long getParentId() {
        return parentId;
    }
    public final String getTitle() {
        return title;
    }

    public final void setTable(MessageTable table) {
        this.table = table;
    }

    public final void setPosition(MessagePosition position) {
        this.position = position;
    }
    public final void setReaded(Integer readed) {
        this.readed = readed;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final void setMedias(List<MessageMedia> medias) {
        this.medias = medias;
    }

    /**
     * Recipients reuse MessagePraise as their element type, so each entry carries all of that
     * class's fields, the praise and forward flags included.
     */
    public final List<MessagePraise> getToUsers() {
        return toUsers;
    }
    public final void setScore(Integer score) {
        this.score = score;
    }
    /**
     * notify takes user ids as strings, unlike the Long userId field.
     */
    public final void setNotify(List<String> notify) {
        this.notify = notify;
    }

    public final void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }
    public final Long getId() {
        return id;
    }

    public final void setTagging(List<String> tagging) {
        this.tagging = tagging;
    }

    public final void setUserId(Long userId) {
        this.userId = userId;
    }
    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getRefId() {
        return refId;
    }

    public final void setToUsers(List<MessagePraise> toUsers) {
        this.toUsers = toUsers;
    }

    public final void setParentId(Long parentId) {
        this.parentId = parentId;
    }
    public final void setRefId(String refId) {
        this.refId = refId;
    }

    public final Long getFromUserId() {
        return fromUserId;
    }

    public final void setTimes(List<MessageTime> times) {
        this.times = times;
    }

    public final void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }
    public final void setFromClientId(String fromClientId) {
        this.fromClientId = fromClientId;
    }
    public final String getFromClientId() {
        return fromClientId;
    }
    public final void setOriginalId(Long originalId) {
        this.originalId = originalId;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final void setAddressDates(List<AddressDate> addressDates) {
        this.addressDates = addressDates;
    }

    public final String getContent() {
        return content;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    public final String getGroupId() {
        return groupId;
    }

    public final void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }
    public final String getFromUserAvatar() {
        return fromUserAvatar;
    }
    public final void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public final String getFromUserName() {
        return fromUserName;
    }
    public final void setExtension(String extension) {
        this.extension = extension;
    }

    public final void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
    public final List<MessageMedia> getMedias() {
        return medias;
    }

    public final void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }
    public final Integer getPraiseCount() {
        return praiseCount;
    }

    public final void setType(String type) {
        this.type = type;
    }
    public final String getExtension() {
        return extension;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }
    /**
     * Serializes the whole object, nested lists and child messages included. There is no try
     * block, so a Gson failure reaches the caller.
     */
    public final String toJson() {
        return cn.soldalix.groups.util.GsonProvider.getGson().toJson(this);
    }

    public final void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public final List<String> getTagging() {
        return tagging;
    }

    public final String getCreateTime() {
        return createTime;
    }
    public final void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public final Long getUserId() {
        return userId;
    }

    public final String getUserName() {
        return userName;
    }

    public final String getModifyTime() {
        return modifyTime;
    }
    public final void setIsPrivate(String isPrivate) {
        this.isPrivate = isPrivate;
    }

    public final String getExtensionType() {
        return extensionType;
    }
    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public final String getType() {
        return type;
    }
    public final void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public final List<String> getNotify() {
        return notify;
    }

    public final void setInternalAction(String internalAction) {
        this.internalAction = internalAction;
    }

    /** 来源消息id（转发的消息指向原消息） */
    private String sourceMsgId;

    /** 原始消息id */
    private String originId;

    /** 关联对象id */
    private String relatedId;

    /** 关联对象名称 */
    private String relatedName;

    /** 附加内容 */
    private String appendix;

    /** 机构id */
    private Long orgId;

    /** 机构名称 */
    private String orgName;

    /** 机构类型 */
    private String orgType;

    /** 接收人的选择方式 */
    private String selectType;

    /** 链接 */
    private String url;

    /** 数据内容 */
    private String data;

    /**
     * sourceMsgId has a getter only, so its value comes from JSON and this class never sets it.
     */
    public final String getSourceMsgId() {
        return sourceMsgId;
    }

    public final String getOriginId() {
        return originId;
    }

    public final void setOriginId(String originId) {
        this.originId = originId;
    }

    public final String getRelatedId() {
        return relatedId;
    }

    public final String getRelatedName() {
        return relatedName;
    }

    public final String getAppendix() {
        return appendix;
    }

    /**
     * orgId is a Long while orgName and orgType are Strings, and all three come only from JSON
     * because none of them has a setter.
     */
    public final Long getOrgId() {
        return orgId;
    }

    public final String getOrgName() {
        return orgName;
    }

    public final String getOrgType() {
        return orgType;
    }

    /**
     * selectType, like data below, has a setter but no getter, so it is written out to JSON and
     * never read back here.
     */
    public final void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public final String getUrl() {
        return url;
    }

    public final void setData(String data) {
        this.data = data;
    }

    public final void setRelatedId(String relatedId) {
        this.relatedId = relatedId;
    }

    public final void setRelatedName(String relatedName) {
        this.relatedName = relatedName;
    }
}
