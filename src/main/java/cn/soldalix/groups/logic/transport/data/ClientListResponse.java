/*
 * Reads a list sent under clients, and falls back to the parent's groups when clients is absent.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * APP列表响应对象
 */
@SuppressWarnings("unused")
public class ClientListResponse extends GroupListResp {

    @Override
    public final List<GroupInfo2> getGroups() {
        return clients != null ? clients : super.getGroups();
    }

    private List<GroupInfo2> clients;
}
