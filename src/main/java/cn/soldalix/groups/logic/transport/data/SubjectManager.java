/*
 * One manager entry in a SubjectInfo list. Gson fills all fields, but only userName can be read,
 * through getUserName.
 */
package cn.soldalix.groups.logic.transport.data;

@SuppressWarnings("unused")
public final class SubjectManager {

    private Long id;

    private Long userId;

    private String userName;

    private String groupId;

    private Long courseId;

    private String createTime;

    private String modifyTime;

    private String status;

    public final String getUserName() {
        return userName;
    }
}
