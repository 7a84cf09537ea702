/*
 * Request wrapper that holds a caller-supplied list of GroupMember by reference.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 亲子关系列表请求数据
 */
public final class RelationListRequest {
    private List<GroupMember> relations;

    public final void setRelations(List<GroupMember> relations) {
        this.relations = relations;
    }
}
