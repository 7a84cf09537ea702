/*
 * Describes one subject parsed from JSON. Only id, name, logo and the managers list have getters;
 * the user, group, school and score fields are filled by Gson but not read in this class.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

@SuppressWarnings("unused")
public final class SubjectInfo {
    public final Long getId() {
        return id;
    }

    private Long id;

    public final String getName() {
        return name;
    }

    private String name;

    public final String getLogo() {
        return logo;
    }

    private String logo;

    private Long userId;

    private String userName;

    private String groupId;

    private Long schoolId;

    private List<SubjectManager> managers;

    private Integer totalScore;

    private Integer praxisScore;

    private Integer examScore;

    private Integer videoScore;

    private Integer exchangeScore;

    private String createTime;

    private String modifyTime;

    private String status;

    /**
     * Returns the parsed list itself, or null when the JSON has no managers.
     */
    public final List<SubjectManager> getManagers() {
        return managers;
    }
}
