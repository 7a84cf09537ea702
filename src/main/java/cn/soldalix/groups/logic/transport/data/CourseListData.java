/*
 * Response payload for a course listing: a page of SubjectItem entries, a list of Course entries
 * and a page number, on top of BaseResponse. The outer class and the nested SubjectItem and Course
 * have getters only and no setters or constructors, so their values can only come from reflective
 * filling such as JSON deserialization. CourseVersionInfo, ScoreFeedback and WatchRecord have
 * setters only: callers build them, and their values leave only through reflective serialization.
 * ExtensionRecord has both setters and getters. Every getter returns the stored reference as is,
 * so a caller that changes a returned list changes this object's list.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 课程列表数据
 */
public class CourseListData extends BaseResponse {
    /**
     * Stays null when the source has no such field. Callers must null-check before they iterate
     * it.
     */
    private List<SubjectItem> subjects;
    private List<Course> courses;
    /**
     * Boxed Integer, so a missing page reads as null rather than 0, and unboxing it into an int
     * throws NullPointerException.
     */
    private Integer page;

    public final List<SubjectItem> getSubjects() {
        return subjects;
    }

    public final Integer getPage() {
        return page;
    }

    public final List<Course> getCourses() {
        return courses;
    }

    /**
     * Carries both listing fields (counts, grade, subject, version, school) and message fields
     * (sender, content, parent, receiver, reply state). Any of them may be null for a given item.
     */
    public static class SubjectItem {
        private Long versionId;
        private Long subjectId;
        private Long gradeId;
        private String schoolName;
        private Long id;
        private String name;
        private String type;
        /**
         * The four counters are Integer, not int, so an absent counter is null and not 0. Adding
         * one to an int without a null check throws NullPointerException.
         */
        private Integer lookCount;
        private Integer collectCount;
        private Integer reviewCount;
        private Integer replyCount;
        private Long courseId;
        /**
         * The isCollect, isScore and isLook flags are Integer values, not booleans. This class
         * does not define what their values mean.
         */
        private Integer isCollect;
        private String groupId;
        private Integer isScore;
        private Integer score;
        private Integer isLook;
        /**
         * Attached media entries of the same MessageMedia type that MediaListResponse returns.
         */
        private List<MessageMedia> medias;
        private String status;

        /**
         * Timestamps are kept as raw strings and are never parsed here. Any ordering or formatting
         * is up to the caller.
         */
        private String createTime;
        private String modifyTime;

        private Long fromUserId;
        private String fromUserName;

        private String content;

        public final String getType() {
            return type;
        }

        public final Long getId() {
            return id;
        }

        public final Long getFromUserId() {
            return fromUserId;
        }

        public final String getContent() {
            return content;
        }

        public final String getStatus() {
            return status;
        }

        public final String getCreateTime() {
            return createTime;
        }

        public final String getModifyTime() {
            return modifyTime;
        }

        public final String getGroupId() {
            return groupId;
        }

        public final String getFromUserName() {
            return fromUserName;
        }

        public final String getName() {
            return name;
        }

        public final Integer getLookCount() {
            return lookCount;
        }

        public final Integer getCollectCount() {
            return collectCount;
        }

        public final Integer getReviewCount() {
            return reviewCount;
        }

        public final Integer getReplyCount() {
            return replyCount;
        }

        public final String getSchoolName() {
            return schoolName;
        }

        public final Long getGradeId() {
            return gradeId;
        }

        public final Long getSubjectId() {
            return subjectId;
        }

        public final Long getVersionId() {
            return versionId;
        }

        public final Long getCourseId() {
            return courseId;
        }

        public final Integer getIsCollect() {
            return isCollect;
        }

        public final Integer getScore() {
            return score;
        }

        public final Integer getIsScore() {
            return isScore;
        }

        public final Integer getIsLook() {
            return isLook;
        }

        public final List<MessageMedia> getMedias() {
            return medias;
        }

        /** 父消息id */
        private Long parentId;

        /** 接收者id */
        private Long receiverId;

        /** 来源id */
        private Long sourceId;

        /** 是否已回复 */
        private Integer isReply;

        /** 课程名称 */
        private String courseName;

        /** 科目名称 */
        private String subjectName;

        public final Long getParentId() {
            return parentId;
        }

        public final Long getReceiverId() {
            return receiverId;
        }

        public final Long getSourceId() {
            return sourceId;
        }

        public final Integer getIsReply() {
            return isReply;
        }

        public final String getCourseName() {
            return courseName;
        }

        public final String getSubjectName() {
            return subjectName;
        }
    }

    /**
     * Only id and name have getters. status, createTime and modifyTime can be reached only through
     * reflection.
     */
    public static final class Course {
        private Long id;
        private String name;
        private String status;

        private String createTime;
        private String modifyTime;

        public final Long getId() {
            return id;
        }

        public final String getName() {
            return name;
        }
    }

    /**
     * versionId is a String here, while SubjectItem.versionId is a Long, so moving a value between
     * the two needs a conversion.
     */
    public static final class CourseVersionInfo {
        private String versionId;
        private Long userId;
        private Long id;
        private String status;

        public final void setVersionId(String versionId) {
            this.versionId = versionId;
        }

        public final void setUserId(Long userId) {
            this.userId = userId;
        }

        public final void setId(Long id) {
            this.id = id;
        }

        public final void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * userId and msgId are Strings, and type is an Integer, while SubjectItem.type is a String.
     */
    public static final class ScoreFeedback {
        private String userId;
        private String msgId;
        private Integer isCollect;
        private Integer score;
        private Integer isLook;
        private Integer type;


        public final void setIsCollect(Integer isCollect) {
            this.isCollect = isCollect;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final void setScore(Integer score) {
            this.score = score;
        }

        public final void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public final void setIsLook(Integer isLook) {
            this.isLook = isLook;
        }

        public final void setType(Integer type) {
            this.type = type;
        }
    }

    /**
     * page and type are primitive ints, so they read as 0 until set. This differs from the outer
     * Integer page, which stays null.
     */
    public static final class ExtensionRecord {
        private Long courseId;
        private String extensionType;
        private String fromUserId;
        private int page;
        private int type;

        public final String getFromUserId() {
            return fromUserId;
        }

        public final void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public final void setExtensionType(String extensionType) {
            this.extensionType = extensionType;
        }

        public final void setPage(int page) {
            this.page = page;
        }

        public final int getPage() {
            return page;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final void setCourseId(Long courseId) {
            this.courseId = courseId;
        }

        public final Long getCourseId() {
            return courseId;
        }

        public final int getType() {
            return type;
        }
    }

    /**
     * Setter-only record. All four fields stay null until their setters are called, because they
     * are boxed types.
     */
    public static final class WatchRecord {
        private Long userId;
        private String type;
        private Long mediaId;
        private Long watchTime;

        public final void setUserId(Long userId) {
            this.userId = userId;
        }

        public final void setType(String type) {
            this.type = type;
        }

        public final void setMediaId(Long mediaId) {
            this.mediaId = mediaId;
        }

        public final void setWatchTime(Long watchTime) {
            this.watchTime = watchTime;
        }
    }
}
