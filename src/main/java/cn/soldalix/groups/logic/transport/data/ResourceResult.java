/*
 * Extends a subject item from CourseListData with submission fields: isAnswer and totalScore, a
 * submit id, an attachment id, a remark and ia. Every added field has only a getter, so its value
 * comes only from parsed JSON and is null when its key is absent.
 */
package cn.soldalix.groups.logic.transport.data;

@SuppressWarnings("unused")
public final class ResourceResult
        extends CourseListData.SubjectItem {
    public final Integer getIsAnswer() {
        return isAnswer;
    }

    private Integer isAnswer;

    public final Integer getTotalScore() {
        return totalScore;
    }

    private Integer totalScore;

    /** 提交id */
    private Long submitId;

    /** 附件id */
    private String attachmentId;

    /** 批注 */
    private String remark;

    /** 是否已批阅 */
    private Integer ia;

    public final Long getSubmitId() {
        return submitId;
    }

    public final String getAttachmentId() {
        return attachmentId;
    }

    public final String getRemark() {
        return remark;
    }

    public final Integer getIa() {
        return ia;
    }
}
