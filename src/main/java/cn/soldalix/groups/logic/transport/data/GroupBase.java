/*
 * Shared identity for group records: a numeric id, a string groupId and a name on top of
 * StatusBean, each with a final getter and setter that subclasses such as GroupInfo2 inherit.
 */
package cn.soldalix.groups.logic.transport.data;

public class GroupBase extends StatusBean {

    /**
     * The Long id and the String groupId are two separate values. Setting one never updates the
     * other.
     */
    private Long id;

    private String groupId;

    /** 名字 */
    private String name;

    public final Long getId() {
        return id;
    }

    public final String getGroupId() {
        return groupId;
    }

    public final String getName() {
        return name;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
