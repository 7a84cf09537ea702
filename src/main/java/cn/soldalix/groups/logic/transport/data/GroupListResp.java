/*
 * Models the group sync response: groups, member relations, app relations, metadata, app info and
 * the sync timestamp ts. parse builds it from JSON through the shared Gson instance and logs any
 * failure, and toJson writes it back out.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class GroupListResp extends BaseResponse {

    private static final String TAG = "GroupResp";

    /** 群组列表 */
    private List<GroupInfo2> groups;

    /** 用户关系列表 */
    private List<GroupMember> relations;

    /** 应用关系列表 */
    private List<GroupCategory> appRelations;

    /** 元数据列表 */
    private List<MetaData> metaDatas;

    /** 应用信息 */
    private List<AppInfo> apps;

    /** 同步时间 */
    private Long ts;

    /**
     * Returns null after logging through Logger.error when Gson throws, so callers must check the
     * result before reading any list.
     */
    public static GroupListResp parse(String json) {
        GroupListResp obj = null;
        try {
            obj = cn.soldalix.groups.util.GsonProvider.getGson().fromJson(json, GroupListResp.class);
        } catch (Exception e) {
            cn.soldalix.groups.util.Logger.error(TAG, "fromJson error", e);
        }
        return obj;
    }

    /**
     * @return the groups
     */
    public List<GroupInfo2> getGroups() {
        return groups;
    }

    public final void setGroups(List<GroupInfo2> groups) {
        this.groups = groups;
    }

    public final List<GroupMember> getRelations() {
        return relations;
    }

    public final void setRelations(List<GroupMember> relations) {
        this.relations = relations;
    }

    public final List<GroupCategory> getAppRelations() {
        return appRelations;
    }

    public final void setAppRelations(List<GroupCategory> appRelations) {
        this.appRelations = appRelations;
    }

    /**
     * ts is a Long, so it is null when the response omits it, and unboxing it to long then throws
     * NullPointerException.
     */
    public final Long getTs() {
        return ts;
    }

    public final List<MetaData> getMetaDatas() {
        return metaDatas;
    }

    public final List<AppInfo> getApps() {
        return apps;
    }

    /**
     * Unlike parse, this has no try block, so a serialization exception reaches the caller.
     */
    public final String toJson() {
        return cn.soldalix.groups.util.GsonProvider.getGson().toJson(this);
    }
}
