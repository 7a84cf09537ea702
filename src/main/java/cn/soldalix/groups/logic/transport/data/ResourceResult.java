package cn.soldalix.groups.logic.transport.data;

/**
 * Gson fills these fields together with those inherited from CourseListData.SubjectItem.
 */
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
}
