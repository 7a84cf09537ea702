/*
 * Sends CRM client requests (list clients, list group users, modify clients, add members, remove a
 * member) through the app-wide request queue, and also acts as the listener wrapped into each
 * ResponseDispatcher together with the caller's listener. Each request tags its ResponseHeader
 * with a numeric type and an extra payload, either a plain user id string or a ClientRequest.
 * onResponse switches on that type and casts the extra back, so a request's type and extra shape
 * must match the branch that reads them. Successful results (code 1) are saved as group info
 * through GroupManager, cached as JSON under a per-user contacts table name, or announced by local
 * broadcast.
 */
package cn.soldalix.groups.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.ClientListResponse;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.RelationData;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * crm管理类
 */
public final class CrmManager extends ContextHolder implements TransportResponse.ResponseListener {

    /**
     * 构造crm管理类
     * @param context 用于控制管理类的上下文实例
     */
    public CrmManager(Context context) {
        super(context);
    }

    /**
     * 联系人表名的组织
     * @param groupNumber 联系人所属的数字组编号
     * @return 联系人表名
     */
    public static String contactsTableName(String userId, String groupNumber) {
        // Joins both ids with underscores, e.g. userId "u1" and group "g7" give "u1_g7_contacts";
        // the 4098 branch of onResponse uses this name as its JSON cache key.
        return String.format("%s_%s_contacts", userId, groupNumber);
    }

    /**
     * 注销接收器{@code BroadcastReceiver}
     * @param context 用于控制管理类的上下文实例
     * {@link #registerLocalReceiver(android.content.Context, android.content.BroadcastReceiver, android.content.IntentFilter)}
     */
    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        // Goes through the application context so it reaches the same LocalBroadcastManager
        // instance that registerLocalReceiver used; the receiver passed must be the instance that
        // was registered.
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .unregisterReceiver(receiver);
    }

    /**
     * 注册接收器{@code BroadcastReceiver}
     * @param context 用于控制管理类的上下文实例
     * @param filter  过滤器
     * @see #unregisterLocalReceiver(android.content.Context, android.content.BroadcastReceiver)
     */
    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Receivers registered here get only intents sent in-process through sendLocalBroadcast;
        // pair each call with unregisterLocalReceiver.
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .registerReceiver(receiver, filter);
    }

    /**
     * 发送本地广播
     *
     * @param context 用于控制管理类的上下文实例
     * @param intent  表示一个Intent
     */
    public static void sendLocalBroadcast(Context context, Intent intent) {
        // Delivers the intent to receivers registered through registerLocalReceiver, for example
        // the broadcast the 4101 branch of onResponse sends.
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(intent);
    }

    /**
     * 批量查询客户列表
     * @param userId 用户编号
     * @param l 响应{@code ResponseListener}实例，用于接收查询响应
     * @return 返回 RequestHandle 实例
     */
    public final RequestHandle queryClients(String userId, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        // Type 4096 sends the response to the onResponse branch that saves group info with true as
        // its fourth argument; the extra must be the bare userId string because that branch casts
        // it to String.
        header.setType(4096);
        header.setExtra(userId);
        // Method 0 with a null body fetches the list; the dispatcher passes the parsed result to
        // this manager and to l.
        GsonRequest request = new GsonRequest<ClientListResponse>(
                getContext(),
                0,
                ServerUrls.getServerUrl("/rest/crm/query/client.json"),
                null,
                header,
                new ResponseDispatcher(this, l),
                ClientListResponse.class);
        // The returned RequestHandle wraps the same request object that was queued.
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 批量查询客户信息
     * @param groupNumber 组编号
     * @param userId 用户编号
     * @param l 响应{@code ResponseListener}实例，用于接收查询响应
     * @return 返回 RequestHandle 实例
     */
    @SuppressWarnings("UnusedDeclaration")
    public final RequestHandle queryGroupUsers(String groupNumber, String userId, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        // Type 4098 needs a ClientRequest extra holding both ids, since onResponse reads both to
        // build the contacts table name.
        header.setType(4098);
        ClientRequest r = new ClientRequest();
        r.setGroupNumber(groupNumber);
        r.setUserId(userId);
        header.setExtra(r);
        // The group number fills the first path placeholder, and the query string fixes userType
        // to 5.
        GsonRequest request = new GsonRequest<ClientListResponse>(
                getContext(),
                0,
                ServerUrls.formatUrl("/rest/group/queryGroupUsers/%1$s.json?userType=5", groupNumber),
                null,
                header,
                new ResponseDispatcher(this, l),
                ClientListResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Runs for each response to a request this manager built; every branch acts only when the data
     * is non-null and its code is 1, so failed or empty responses change nothing locally. Type
     * 4100 from addClientMembers has no case and falls to default, storing nothing here.
     */
    @Override
    public final void onResponse(TransportResponse response) {
        ResponseHeader h = response.getHeader();
        switch (h.getType()) {
            case 4096:{
                GroupListResp list = (GroupListResp) response.getData();
                if (list != null && list.getCode() == 1) {
                    String userId = (String) h.getExtra();
                    // The fourth argument is true here but false for 4099 and 4097; the last
                    // argument is 1 in every branch of this method.
                    GroupManager.saveGroupInfos(getContext(), list, userId, true, 1);
                }
                break;
            }
            case 4098:{
                GroupListResp list = (GroupListResp) response.getData();
                if (list != null && list.getCode() == 1) {
                    ClientRequest r = (ClientRequest) h.getExtra();
                    String userId = r.getUserId();
                    String groupNumber = r.getGroupNumber();
                    // E.g. "u1_g7_contacts", so each user's contacts for each group get their own
                    // cache entry.
                    String tableName = contactsTableName(userId, groupNumber);
                    Utility.saveJsonCache(getContext(), userId, tableName, list);
                }
                break;
            }
            case 4101:{
                ClientListResponse list = (ClientListResponse) response.getData();
                if (list != null && list.getCode() == 1) {
                    // Only the group number travels with the broadcast, so receivers registered
                    // for this action learn which group the removal applied to.
                    Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.EXIT_CLIENT");
                    intent.putExtra("group_number", ((ClientRequest) h.getExtra()).getGroupNumber());
                    sendLocalBroadcast(getContext(), intent);
                }
                break;
            }
            case 4099:{
                GroupListResp list = (GroupListResp) response.getData();
                if (list != null && list.getCode() == 1) {
                    // modifyClients stores a ClientRequest as the extra, so the user id is read
                    // from it instead of casting the extra to String.
                    String userId = ((ClientRequest) h.getExtra()).getUserId();
                    GroupManager.saveGroupInfos(getContext(), list, userId, false, 1);
                }
                break;
            }

            case 4097:{
                GroupListResp list = (GroupListResp) response.getData();
                if (list != null && list.getCode() == 1) {
                    // Type 4097 arrives through updateClient and GroupManager.addGroup; this
                    // branch casts the extra to a String user id, so the header built for that
                    // request must carry one.
                    String userId = (String) h.getExtra();
                    GroupManager.saveGroupInfos(getContext(), list, userId, false, 1);
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Hands the group to GroupManager.addGroup with type 4097 and a dispatcher back to this
     * manager, so a successful result reaches the 4097 branch of onResponse.
     */
    public final void updateClient(GroupInfo2 group, String type, TransportResponse.ResponseListener l) {
        new GroupManager(getContext()).addGroup(4097, group, type, new ResponseDispatcher(this, l));
    }

    /**
     * Removes one member by posting it with status "d" to the same endpoint addClientMembers uses;
     * type 4101 makes onResponse broadcast the group number on success. No RequestHandle is
     * returned.
     */
    public final void exitClient(String id, String groupNumber, String userId, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(4101);
        ClientRequest r = new ClientRequest();
        r.setGroupNumber(groupNumber);
        r.setUserId(userId);
        header.setExtra(r);

        ArrayList<GroupMember> r1 = new ArrayList<GroupMember>(1);
        GroupMember m = new GroupMember();
        m.setStatus("d");
        try {
            // A non-numeric id is logged, and the member is still sent without an id.
            m.setId(Long.parseLong(id));
        } catch (Exception ex) {
            Logger.e("CRMManager", "exitClient parseLong error", ex);
        }
        m.setGroupId(groupNumber);
        r1.add(m);

        RelationData relationData = new RelationData();
        relationData.setRelations(r1);
        // Method 1 posts the RelationData, serialized by the shared Gson instance, as the body.
        GsonRequest request = new GsonRequest<ClientListResponse>(
                getContext(),
                1,
                ServerUrls.getServerUrl("/rest/crm/add/client/member.json"),
                GsonProvider.getGson().toJson(relationData), header, new ResponseDispatcher(this, l), ClientListResponse.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * 批量修改客户
     * @param groupNumber 组编号
     * @param userId 用户编号
     * @param data 修改后的客户信息
     * @param l 响应{@code ResponseListener}实例，用于接收查询响应
     */
    public final void modifyClients(List<MetaData> data, String groupNumber, String userId, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        // Type 4099 makes onResponse save the returned group info with false as its fourth
        // argument, taking the user id from the ClientRequest extra.
        header.setType(4099);
        ClientRequest r = new ClientRequest();
        r.setGroupNumber(groupNumber);
        r.setUserId(userId);
        header.setExtra(r);
        RelationData relationData = new RelationData();
        // Only the metadata list is set on RelationData; relations stay unset for this request.
        relationData.setMetaDatas(data);
        GsonRequest request = new GsonRequest<ClientListResponse>(
                getContext(),
                1,
                ServerUrls.getServerUrl("/rest/crm/modify/client.json"),
                GsonProvider.getGson().toJson(relationData),
                header,
                new ResponseDispatcher(this, l),
                ClientListResponse.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * 批量添加客户联系方式
     *
     * @param members 添加的联系人
     * @param l       响应{@code ResponseListener}实例，用于接收查询响应
     */
    public final void addClientMembers(List<GroupMember> members, String gno, String userId, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        // Type 4100 has no case in onResponse, so a successful add stores nothing locally; the
        // members list is still kept in the header extra.
        header.setType(4100);
        ClientRequest r = new ClientRequest();
        r.setGroupNumber(gno);
        r.setUserId(userId);
        r.setMembers(members);
        header.setExtra(r);

        RelationData relationData = new RelationData();
        // The members go out as relations, the same shape exitClient uses for its single member.
        relationData.setRelations(members);

        GsonRequest request = new GsonRequest<ClientListResponse>(
                getContext(),
                1,
                ServerUrls.getServerUrl("/rest/crm/add/client/member.json"),
                GsonProvider.getGson().toJson(relationData),
                header,
                new ResponseDispatcher(this, l),
                ClientListResponse.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Carries the ids, and for addClientMembers the members, in a request's header extra so
     * onResponse can read them back. Because it is a non-static inner class, each instance is
     * bound to a CrmManager.
     */
    public final class ClientRequest {
        private String userId;
        private String groupNumber;
        private List<GroupMember> members;

        public final String getUserId() {
            return userId;
        }

        public final void setUserId(String v) {
            userId = v;
        }

        public final String getGroupNumber() {
            return groupNumber;
        }

        public final void setGroupNumber(String v) {
            groupNumber = v;
        }

        public final List<GroupMember> getMembers() {
            return members;
        }

        public final void setMembers(List<GroupMember> v) {
            members = v;
        }
    }

}
