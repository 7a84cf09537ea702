/*
 * Request wrapper that holds a caller-supplied list of GroupInfo2 by reference.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 多个群组的信息
 */
public final class GroupListRequest {
    private List<GroupInfo2> groups;

    public final void setGroups(List<GroupInfo2> groups) {
        this.groups = groups;
    }
}
