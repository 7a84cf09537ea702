/*
 * Request payload on top of MessageInfo with a single array of group id strings, held by
 * reference.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 群组协议请求数据
 *
 */
public final class GroupIdsRequest extends MessageInfo {

    private String[] groupIds;

    public final void setGroupIds(String[] groupIds) {
        this.groupIds = groupIds;
    }
}
