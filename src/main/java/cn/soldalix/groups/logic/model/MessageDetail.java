/*
 * Holds one message as a plain mutable bean: identity, sender, group, counters, category and text.
 * It also holds lists of time-and-place slots, time events, replies, praises, attachments, images,
 * log entries and behaviors. Every accessor reads or writes its field directly, with no checks,
 * copies or derived updates. Processed and rendered text is cached beside the raw content and is
 * never refreshed by this class. The nested AddressDate, Reply, Praise, Approval, Position and
 * LogEntry types are holders of the same kind.
 */
package cn.soldalix.groups.logic.model;

import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息详情
 */
public final class MessageDetail {

    /** 消息id */
    private String msgId;

    /** 消息类型 */
    private String type;

    /** 是否读取 */
    private int readed;

    /** 阅读数量 */
    private int readCount;

    /**
     * Stored and returned as is; nothing in this class reads it to decide anything.
     */
    private int repliesFlag;

    /** 消息标题 */
    private String title;

    /** 消息内容 */
    private String content;

    /** 扩展类型 */
    private String extensionType;

    /** 扩展内容 */
    private String extension;

    /**
     * Raw behavior value kept as a string, independent of behaviorList. Setting one never changes
     * the other.
     */
    private String behavior;

    /** 发消息人id */
    private String fromUserId;

    /**
     * Sender display name, set separately from fromUserId; nothing here keeps the two consistent.
     */
    private String fromUserName;

    /**
     * Held apart from fromUserName; the two are set and read independently.
     */
    private String sourceMsgFromUserName;

    private String fromUserAvatar;

    private String fromClientId;

    /**
     * Kept as a raw long, with no unit or time zone conversion here.
     */
    private long createTime;

    /** 组名称 */
    private String groupName;

    /** 组编号 */
    private String groupNumber;

    /** 评分 */
    private int score;

    /**
     * Stored as an int but exposed as Integer. setReviewCount unboxes its argument, so passing
     * null throws NullPointerException, and getReviewCount never returns null.
     */
    private int reviewCount;

    /** 点赞数 */
    private int likeCount;

    /** 本地状态 */
    private int localStatus;

    /** 分类Id */
    private String categoryId;

    /** 分类名 */
    private String categoryName;

    /** 业务名称 */
    private String businessName;

    /**
     * Second business name held beside businessName. Neither setter touches the other field.
     */
    private String convertBusinessName;

    /**
     * This and the other list fields hold the exact list passed to their setter, not a copy, and
     * stay null until set. Getters return that same instance, so edits made through it change this
     * message.
     */
    private ArrayList<AddressDate> addressDates;

    /**
     * Time events use the shared DataHelper.TimeEvent type rather than AddressDate, even though
     * AddressDate also carries start and end times.
     */
    private ArrayList<DataHelper.TimeEvent> times;

    private ArrayList<DataHelper.Attachment> attachments;

    /**
     * Uses the same Attachment type as attachments but is kept in a separate list with its own
     * setter and getter.
     */
    private ArrayList<DataHelper.Attachment> images;

    private ArrayList<Praise> praises;

    private ArrayList<Reply> replies;

    /**
     * A second Reply list kept apart from replies; neither list is filled from the other.
     */
    private ArrayList<Reply> sysReplys;

    /**
     * Cache of a processed form of content. setContent leaves it unchanged, so after new content
     * it keeps the old value until setParsedContent is called again.
     */
    private CharSequence parsedContent;

    /**
     * Coordinates here are strings, unlike the doubles in LocationInfo.
     */
    private Position position;

    /**
     * Full category object held beside categoryId and categoryName. The setters don't keep these
     * in step.
     */
    private CategoryResponse.CategoryInfo category;

    private Approval approval;

    /**
     * Raw log entries. synthetizedLogs and synthetizedContent are kept beside them and are never
     * built from them in this class.
     */
    private ArrayList<LogEntry> logs;

    private ArrayList<LogEntry> synthetizedLogs;

    private String synthetizedContent;
    /** 问卷第一题的题目 */
    private String questionText;

    /**
     * Declared as List, not ArrayList like the other collections, so any List implementation is
     * accepted.
     */
    private List<BehaviorEntry> behaviorList;

    /**
     * Rendered text of a plan, cached by PlanLogView; kept apart from parsedContent.
     */
    private CharSequence displayText;

    /** 结束时间 */
    private String endTime;

    /** 老师名称 */
    private String teacherName;

    /** 回复数 */
    private int replyCount;

    /** 编号（bh 列） */
    private String subjectBh;

    /** smName 列 */
    private String subMaName;

    /**
     *  时间段及地点
     */
    public static final class AddressDate {

        /**
         * Package-private, so code in this package can read and write these fields without the
         * accessors. msgId has a setter but no getter.
         */
        String msgId;
        String startTime;
        String endTime;
        String address;
        String syncTitle;

        public final String getStartTime() {
            return startTime;
        }

        public final void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public final String getEndTime() {
            return endTime;
        }

        public final void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public final String getAddress() {
            return address;
        }

        public final void setAddress(String address) {
            this.address = address;
        }

        public final String getSyncTitle() {
            return syncTitle;
        }

        /**
         * Links the slot to a message id; nothing here checks that it matches the owning
         * MessageDetail.
         */
        public final void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public final void setSyncTitle(String syncTitle) {
            this.syncTitle = syncTitle;
        }
    }

    /**
     * Reply to a message, linked to its target by toMsgId. localStatus can be set but has no
     * getter here.
     */
    public static final class Reply {

        private String replyId;
        /** 发送人id */
        private String fromUserId;
        /** 回复用户 */
        private String fromUserName;
        /** 回复内容 */
        private String content;
        /** 接收方id */
        private String toUserId;
        /** 接收方名称 */
        private String toUserName;

        /** 消息回复目标消息id */
        private String toMsgId;

        /** 回复状态 */
        private int localStatus;

        public final String getReplyId() {
            return replyId;
        }

        public final void setLocalStatus(int localStatus) {
            this.localStatus = localStatus;
        }

        public final void setReplyId(String replyId) {
            this.replyId = replyId;
        }

        public final String getFromUserId() {
            return fromUserId;
        }

        public final void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public final String getFromUserName() {
            return fromUserName;
        }

        public final void setFromUserName(String fromUserName) {
            this.fromUserName = fromUserName;
        }

        public final String getContent() {
            return content;
        }

        public final void setContent(String content) {
            this.content = content;
        }

        public final String getToUserId() {
            return toUserId;
        }

        public final void setToUserId(String toUserId) {
            this.toUserId = toUserId;
        }

        public final String getToUserName() {
            return toUserName;
        }

        public final void setToUserName(String toUserName) {
            this.toUserName = toUserName;
        }

        public final String getToMsgId() {
            return toMsgId;
        }

        public final void setToMsgId(String toMsgId) {
            this.toMsgId = toMsgId;
        }

    }

    /**
     * One like on a message, identified by the person's id and name.
     */
    public static final class Praise {

        /** 点赞人id */
        private String personId;
        /** 点赞人名称 */
        private String personName;

        public final String getPersonId() {
            return personId;
        }

        public final void setPersonId(String personId) {
            this.personId = personId;
        }

        public final String getPersonName() {
            return personName;
        }

        public final void setPersonName(String personName) {
            this.personName = personName;
        }
    }

    /**
     * Same shape as Praise but a separate type, stored in MessageDetail.approval.
     */
    public static final class Approval {

        private String personId;

        private String personName;

        public final String getPersonId() {
            return personId;
        }

        public final void setPersonId(String personId) {
            this.personId = personId;
        }

        public final String getPersonName() {
            return personName;
        }

        public final void setPersonName(String personName) {
            this.personName = personName;
        }
    }

    /**
     * Named place with coordinates kept as strings. No parsing or range check is done, so any text
     * is accepted.
     */
    public static final class Position {
        private String name;

        private String longitude;

        private String latitude;

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final String getLongitude() {
            return longitude;
        }

        public final void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public final String getLatitude() {
            return latitude;
        }

        public final void setLatitude(String latitude) {
            this.latitude = latitude;
        }
    }

    /**
     * One log line of a message, with its own localStatus and cached parsedContent. type can be
     * set but not read back through this class.
     */
    public static final class LogEntry {
        private String time;

        private String type;

        private String title;

        private String content;

        private String msgId;

        private int localStatus;

        /**
         * Cache set by callers. setContent leaves it unchanged, so it can go stale in the same way
         * as MessageDetail.parsedContent.
         */
        private CharSequence parsedContent;

        public final String getTitle() {
            return title;
        }

        public final void setLocalStatus(int localStatus) {
            this.localStatus = localStatus;
        }

        public final void setParsedContent(CharSequence parsedContent) {
            this.parsedContent = parsedContent;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final String getContent() {
            return content;
        }

        public final void setContent(String content) {
            this.content = content;
        }

        public final String getMsgId() {
            return msgId;
        }

        public final void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public final String getTime() {
            return time;
        }

        public final void setType(String type) {
            this.type = type;
        }

        public final int getLocalStatus() {
            return localStatus;
        }

        public final void setTime(String time) {
            this.time = time;
        }

        public final CharSequence getParsedContent() {
            return parsedContent;
        }
    }

    public final int getLikeCount() {
        return likeCount;
    }

    public final String getGroupName() {
        return groupName;
    }

    public final String getGroupNumber() {
        return groupNumber;
    }

    public final String getCategoryId() {
        return categoryId;
    }

    public final String getCategoryName() {
        return categoryName;
    }

    /**
     * Boxes the int field, so the result is never null; it is 0 when no count was set.
     */
    public final Integer getReviewCount() {
        return reviewCount;
    }

    public final int getScore() {
        return score;
    }

    public final String getBehavior() {
        return behavior;
    }

    /**
     * Returns the stored list as is, or null when setBehaviorList was never called.
     */
    public final List<BehaviorEntry> getBehaviorList() {
        return behaviorList;
    }

    public final String getSourceMsgFromUserName() {
        return sourceMsgFromUserName;
    }

    public final Position getPosition() {
        return position;
    }

    /**
     * Returns the live list, so adding entries through it changes the logs this message holds.
     */
    public final ArrayList<LogEntry> getLogs() {
        return logs;
    }

    public final ArrayList<LogEntry> getSynthetizedLogs() {
        return synthetizedLogs;
    }

    public final ArrayList<DataHelper.TimeEvent> getTimes() {
        return times;
    }

    public final ArrayList<AddressDate> getAddressDates() {
        return addressDates;
    }

    public final String getBusinessName() {
        return businessName;
    }

    /**
     * Only sets the field; nothing else in the class reacts to the new status.
     */
    public final void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }

    public final void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public final void setApproval(Approval approval) {
        this.approval = approval;
    }

    public final void setPosition(Position position) {
        this.position = position;
    }

    public final void setCategory(CategoryResponse.CategoryInfo category) {
        this.category = category;
    }

    /**
     * Passing null drops the cache, so getParsedContent then returns null.
     */
    public final void setParsedContent(CharSequence parsedContent) {
        this.parsedContent = parsedContent;
    }

    /**
     * Unboxes the argument on assignment: a null Integer throws NullPointerException and leaves
     * the old count in place.
     */
    public final void setReviewCount(Integer reviewCount) {
        this.reviewCount = reviewCount;
    }

    public final void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public final void setAttachments(ArrayList<DataHelper.Attachment> attachments) {
        this.attachments = attachments;
    }

    public final void setBehaviorList(List<BehaviorEntry> behaviorList) {
        this.behaviorList = behaviorList;
    }

    public final String getMsgId() {
        return msgId;
    }

    public final void setRepliesFlag(int repliesFlag) {
        this.repliesFlag = repliesFlag;
    }

    public final void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public final void setPraises(ArrayList<Praise> praises) {
        this.praises = praises;
    }

    public final String getType() {
        return type;
    }

    /**
     * Takes the read marker as an int; no conversion to a boolean happens here.
     */
    public final void setReaded(int readed) {
        this.readed = readed;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setReplies(ArrayList<Reply> replies) {
        this.replies = replies;
    }

    public final int getLocalStatus() {
        return localStatus;
    }

    public final void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public final void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public final void setSysReplys(ArrayList<Reply> sysReplys) {
        this.sysReplys = sysReplys;
    }

    public final String getFromUserId() {
        return fromUserId;
    }

    public final void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public final void setFromClientId(String fromClientId) {
        this.fromClientId = fromClientId;
    }

    public final void setImages(ArrayList<DataHelper.Attachment> images) {
        this.images = images;
    }

    public final String getFromClientId() {
        return fromClientId;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public final void setLogs(ArrayList<LogEntry> logs) {
        this.logs = logs;
    }

    public final String getFromUserName() {
        return fromUserName;
    }

    public final void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    public final void setSynthetizedLogs(ArrayList<LogEntry> synthetizedLogs) {
        this.synthetizedLogs = synthetizedLogs;
    }

    public final String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public final void setTimes(ArrayList<DataHelper.TimeEvent> times) {
        this.times = times;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final long getCreateTime() {
        return createTime;
    }

    public final void setAddressDates(ArrayList<AddressDate> addressDates) {
        this.addressDates = addressDates;
    }

    /**
     * Updates only the raw text; parsedContent, displayText and synthetizedContent keep their old
     * values.
     */
    public final void setContent(String content) {
        this.content = content;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Stores the first question's text as given; no getter in this class exposes it.
     */
    public final void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public final void setSynthetizedContent(String synthetizedContent) {
        this.synthetizedContent = synthetizedContent;
    }

    public final String getContent() {
        return content;
    }

    public final void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }

    /**
     * Returns whatever was last set; it is never built from content or logs here.
     */
    public final String getSynthetizedContent() {
        return synthetizedContent;
    }

    public final void setExtension(String extension) {
        this.extension = extension;
    }

    public final ArrayList<DataHelper.Attachment> getAttachments() {
        return attachments;
    }

    public final void setConvertBusinessName(String convertBusinessName) {
        this.convertBusinessName = convertBusinessName;
    }

    public final ArrayList<Praise> getPraises() {
        return praises;
    }

    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public final CharSequence getParsedContent() {
        return parsedContent;
    }

    public final void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    /**
     * Returns the replies list only; the sysReplys list is read through getSysReplys.
     */
    public final ArrayList<Reply> getReplies() {
        return replies;
    }

    public final void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public final String getExtensionType() {
        return extensionType;
    }

    public final void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * May disagree with getCategoryId and getCategoryName, since each is set on its own.
     */
    public final CategoryResponse.CategoryInfo getCategory() {
        return category;
    }

    public final void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    public final String getExtension() {
        return extension;
    }

    public final void setSourceMsgFromUserName(String sourceMsgFromUserName) {
        this.sourceMsgFromUserName = sourceMsgFromUserName;
    }

    public final Approval getApproval() {
        return approval;
    }

    public final ArrayList<Reply> getSysReplys() {
        return sysReplys;
    }

    /**
     * Returns the images list, distinct from getAttachments even though both hold Attachment
     * objects.
     */
    public final ArrayList<DataHelper.Attachment> getImages() {
        return images;
    }

    public final int getRepliesFlag() {
        return repliesFlag;
    }

    public final String getConvertBusinessName() {
        return convertBusinessName;
    }

    public final int getReaded() {
        return readed;
    }

    public final int getReadCount() {
        return readCount;
    }

    public final CharSequence getDisplayText() {
        return displayText;
    }

    public final void setDisplayText(CharSequence displayText) {
        this.displayText = displayText;
    }

    /**
     * Unlike createTime, endTime is a string and is stored without parsing.
     */
    public final void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public final void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    /**
     * A plain counter; it is not recomputed from the replies list.
     */
    public final void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public final void setSubjectBh(String subjectBh) {
        this.subjectBh = subjectBh;
    }

    public final void setSubMaName(String subMaName) {
        this.subMaName = subMaName;
    }
}
