/*
 * Request body that pairs a list of GroupMember relations with a list of MetaData entries. It is
 * filled through setters and has no getters.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public final class RelationData {

    private List<GroupMember> relations;

    private List<MetaData> metaDatas;

    public final void setRelations(List<GroupMember> relations) {
        this.relations = relations;
    }

    public final void setMetaDatas(List<MetaData> metaDatas) {
        this.metaDatas = metaDatas;
    }

}
