/*
 * Builds and queues group, relation, school, mailbox and nickname requests, then caches what comes
 * back either in content-provider tables or in keyed JSON cache entries. Each request method tags
 * a ResponseHeader with an integer type, and often with an extra such as a user id string or a
 * small params object. When a request is routed through a ResponseDispatcher built with this
 * manager, onResponse switches on that type and casts the extra back. It then saves through
 * saveGroupInfos, writes a JSON cache entry named by one of the key helpers, updates nickname
 * rows, or sends a local broadcast. saveGroupInfos turns one GroupListResp into a single
 * ContentProviderOperation batch and runs under both the static groupLock and the class monitor,
 * while the static query methods read those tables back.
 */
package cn.soldalix.groups.logic;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.AppInfo;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.GroupCategory;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListRequest;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.RelationListRequest;
import cn.soldalix.groups.logic.transport.data.RelationListResponse;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.data.UserNickname;
import cn.soldalix.groups.logic.transport.data.UserNicknameReq;
import cn.soldalix.groups.logic.transport.data.UserNicknameResp;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse.ResponseListener;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.logic.content.MGProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Declares no instance fields of its own; both locks are static, so every GroupManager instance
 * serializes on the same pair. It acts as its own ResponseListener: request methods that wrap the
 * caller's listener in ResponseDispatcher(this, l) get their replies cached by onResponse
 * according to the header type they set.
 */
public final class GroupManager extends ContextHolder implements ResponseListener {
    public GroupManager(Context context)
    {
        super(context);
    }

    /**
     * 对数据库操作，需要同步在此锁上
     */
    private static final ReentrantLock groupLock = new ReentrantLock();

    /**
     * 用户昵称插入需要同步在此锁上
     */
    private static final ReentrantLock personMemoLock = new ReentrantLock();

    /**
     * Posts one group, wrapped as a single-element list in a GroupListRequest JSON body, to the
     * add endpoint. The caller picks the header type and the user id string is kept as the extra.
     * With type 256, as addGroupInfo passes, onResponse saves the returned groups for that user
     * without clearing old rows and then broadcasts ADD_GROUP.
     */
    public void addGroup(int type, GroupInfo2 group, String userId, ResponseListener l)
    {
        ResponseHeader header = new ResponseHeader();
        header.setType(type);
        header.setExtra(userId);

        GroupListRequest r = new GroupListRequest();
        ArrayList<GroupInfo2> list = new ArrayList<GroupInfo2>(1);
        list.add(group);

        r.setGroups(list);
        // Method code 1 with a JSON body is the pattern for every write in this class; the read
        // methods pass 0 and a null body.
        GsonRequest request = new GsonRequest(getContext(),
                1, ServerUrls.getServerUrl("/rest/group/add.json"),
                GsonProvider.getGson().toJson(r), header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Answers a relation by its id: the member type becomes "1" when isAgree is true and "2"
     * otherwise, and status is always "1". The header carries type 269 with no extra, and
     * onResponse has no case for 269, so nothing is cached or broadcast by this class.
     */
    public void setRelationState(long id, boolean isAgree, ResponseListener l)
    {
        ResponseHeader header = new ResponseHeader();
        header.setType(269);

        RelationListRequest r = new RelationListRequest();
        ArrayList<GroupMember> list = new ArrayList<GroupMember>(1);
        GroupMember member = new GroupMember();
        member.setId(Long.valueOf(id));
        if (isAgree) { // 同意加入班级
            member.setType("1");
        } else { // 不同意加入班级
            member.setType("2");
        }
        member.setStatus("1");
        list.add(member);
        r.setRelations(list);
        GsonRequest request = new GsonRequest(getContext(),
                1, ServerUrls.getServerUrl("/rest/group/relation.json"),
                GsonProvider.getGson().toJson(r), header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Shortcut for addGroup with type 256. This is the one type whose success path both saves the
     * returned groups and sends the ADD_GROUP broadcast.
     */
    public void addGroupInfo(GroupInfo2 group, String userId, ResponseListener l)
    {
        addGroup(256, group, userId, l);
    }

    /**
     * Sends one relation carrying the user id, the group number and status "1" under type 257. On
     * a code-1 reply, onResponse only sends the JOIN_GROUP local broadcast, with no extras and no
     * cache write.
     */
    public void joinGroup(String userId, String groupId, ResponseListener l)
    {
        ResponseHeader header = new ResponseHeader();
        header.setType(257);

        RelationListRequest r = new RelationListRequest();
        ArrayList<GroupMember> list = new ArrayList<GroupMember>(1);
        GroupMember member = new GroupMember();
        member.setUserId(userId);
        member.setGroupId(groupId);
        member.setStatus("1"); // 加入

        list.add(member);
        r.setRelations(list);

        GsonRequest request = new GsonRequest(getContext(),
                1, ServerUrls.getServerUrl("/rest/group/relation.json"),
                GsonProvider.getGson().toJson(r), header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * GETs the group query path under a caller-chosen type, with the user id string as the extra,
     * so the caller decides which onResponse branch handles the reply. For example, type 265
     * merges the returned groups into that user's cache and notifies their URIs. Types whose
     * branch expects a params object cannot come through here, because the extra is a plain
     * string.
     */
    public void queryByType(int queryType, String groupNumber, String userId, ResponseListener l)
    {
        ResponseHeader header = new ResponseHeader();
        header.setType(queryType);
        header.setExtra(userId);

        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/group/query/%1$s.json", groupNumber), null,
                header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Uses the same URL as queryByType, but hands the caller's listener to the request directly
     * instead of through a ResponseDispatcher. Type 258 has no onResponse case either, so this
     * manager never caches the result. The returned handle wraps the queued request.
     */
    public RequestHandle queryGroup(String groupNumber, ResponseListener l)
    {
        ResponseHeader header = new ResponseHeader();
        header.setType(258);

        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/group/query/%1$s.json", groupNumber), null,
                header, l, GroupListResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * GETs the manager list with ts taken from offset; for group "g1" and offset 0 the path
     * becomes /rest/group/query/manager/g1.json?ts=0. The QueryParams extra lets the type-264
     * branch cache a non-empty relation list under getManagersTable.
     */
    public RequestHandle queryManagers(String userId, String groupNumber,
            long offset, ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(264);

        QueryParams params = new QueryParams();
        params.setUserId(userId);
        params.setGroupNumber(groupNumber);

        header.setExtra(params);

        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/group/query/manager/%1$s.json?ts=%2$d", groupNumber,
                        Long.valueOf(offset)), null,
                header, new ResponseDispatcher(this, l), GroupListResp.class);

        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Same shape as queryManagers but with type 267 and the approver path. onResponse caches
     * non-empty results under getApprovalsTable.
     */
    public RequestHandle queryApprovers(String userId, String groupNumber,
            long offset, ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(267);

        QueryParams params = new QueryParams();
        params.setUserId(userId);
        params.setGroupNumber(groupNumber);

        header.setExtra(params);

        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/group/query/approver/%1$s.json?ts=%2$d", groupNumber,
                        Long.valueOf(offset)), null,
                header, new ResponseDispatcher(this, l), GroupListResp.class);

        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * The group number goes into the groupId query parameter of a workorder URL instead of into
     * the path. Type 277 makes onResponse cache non-empty relation lists under getWorkTable.
     */
    public RequestHandle queryDelegaters(String userId, String groupNumber,
            long offset, ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(277);

        QueryParams params = new QueryParams();
        params.setUserId(userId);
        params.setGroupNumber(groupNumber);

        header.setExtra(params);

        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/workorder/query/delegater.json?groupId=%1$s&ts=%2$d", groupNumber,
                        Long.valueOf(offset)), null,
                header, new ResponseDispatcher(this, l), GroupListResp.class);

        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 查询用户所在的群，结果会替换本地已保存的数据
     *
     * @param userId 当前用户ID
     */
    public RequestHandle requestUserGroups(String userId) {
        // Type 259 is the only type for which onResponse passes cleanOldData=true. A successful
        // reply therefore deletes this user's cached group, relation, app-relation and metadata
        // rows with ds 0, plus all of the user's App rows, before inserting the new set. The
        // dispatcher is built with a null listener, so no caller listener is attached and the
        // result shows only in the cache.
        ResponseHeader header = new ResponseHeader();
        header.setType(259);
        header.setExtra(userId);
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/group/query/user/%1$s.json?version=n", userId), null,
                header, new ResponseDispatcher(this, null), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * @param urlFormat 请求地址格式，参数依次为群号与时间戳
     */
    public RequestHandle requestGroupInfo(String userId, String groupType,
            String groupNumber, String urlFormat, long offset, ResponseListener l) {
        // Type 261. The caller's urlFormat receives groupNumber as %1$s and offset as %2$d; for
        // example "/rest/group/query/manager/%1$s.json?ts=%2$d" with "g1" and 5 gives
        // .../g1.json?ts=5. groupType is stored only when it is non-blank, and onResponse later
        // chooses the smembers_new key when it equals "5" and the members_new key otherwise.
        ResponseHeader header = new ResponseHeader();
        header.setType(261);

        QueryParams params = new QueryParams();
        params.setUserId(userId);
        params.setGroupNumber(groupNumber);
        if (!StringUtils.isBlank(groupType)) {
            params.setGroupType(groupType);
        }

        header.setExtra(params);
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl(urlFormat, groupNumber, Long.valueOf(offset)), null,
                header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 添加自定义班群
     * @param groupName 自定义班群名称
     * @param description 班群简介
     * @param userId 当前操作用户ID
     * @param l
     */
    public void addGroupMemberWithName(long groupId, String groupName, String description, String userId, ResponseListener l)
    {
        // Posts to the same add endpoint as addGroup, but with a GroupInfo2 that holds only an id,
        // a name and a description. Type 263 with the user id string as the extra reaches the
        // merge branch of onResponse, which writes the returned groups and notifies their URIs
        // without clearing anything.
        ResponseHeader header = new ResponseHeader();
        header.setType(263);
        header.setExtra(userId);

        GroupListRequest r = new GroupListRequest();
        ArrayList<GroupInfo2> list = new ArrayList<GroupInfo2>(1);
        GroupInfo2 group = new GroupInfo2();
        group.setId(Long.valueOf(groupId));
        group.setName(groupName);
        group.setDescription(description);
        list.add(group);

        r.setGroups(list);
        GsonRequest request = new GsonRequest(getContext(),
                1, ServerUrls.getServerUrl("/rest/group/add.json"),
                GsonProvider.getGson().toJson(r), header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
    }


    /**
     * 添加自己的孩子到班群
     * @param groupId 输入的班群的ID
     * @param userId 当前操作用户ID
     * @param l
     */
    public void addGroupMember(long groupId, String logo, String userId, ResponseListener l)
    {
        // Same request as addGroupMemberWithName, with only the id and logo set. Both use type
        // 263, so their replies are saved the same way, under the user id passed here.
        ResponseHeader header = new ResponseHeader();
        header.setType(263);
        header.setExtra(userId);

        GroupListRequest r = new GroupListRequest();
        ArrayList<GroupInfo2> list = new ArrayList<GroupInfo2>(1);
        GroupInfo2 group = new GroupInfo2();
        group.setId(Long.valueOf(groupId));
        group.setLogo(logo);
        list.add(group);

        r.setGroups(list);
        GsonRequest request = new GsonRequest(getContext(),
                1, ServerUrls.getServerUrl("/rest/group/add.json"),
                GsonProvider.getGson().toJson(r), header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Type 276 with a QueryParams extra. A non-empty relation list in the reply is cached under
     * getUnActiveTable; an empty one writes nothing.
     */
    public RequestHandle queryUnActive(String userId, String groupNumber, ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(276);
        QueryParams params = new QueryParams();
        params.setUserId(userId);
        params.setGroupNumber(groupNumber);
        header.setExtra(params);
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/group/unActive/%1$s.json", groupNumber), null,
                header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Runs for requests built with ResponseDispatcher(this, ...). It switches on the header type
     * set by the request method and casts header.getExtra() to whatever that method stored, so a
     * request's type and its extra must stay paired; for example, 262 must carry RelationParams
     * and 264 must carry QueryParams, or the cast throws. Every branch acts only when the data is
     * non-null and its code is 1, and any unlisted type reaches default and does nothing.
     */
    @Override
    public void onResponse(TransportResponse response) {
        ResponseHeader header = response.getHeader();
        int type = header.getType();
        switch (type) {
            case 256: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<GroupInfo2> infos = resp.getGroups();
                    // For type 256 the extra is the user id string that addGroup stored; every
                    // returned row is saved under it.
                    String u = (String) header.getExtra();
                    boolean saved = false;
                    try {
                        // The lock is taken inside the try, so the finally releases it whether
                        // saveGroupInfos returns or throws.
                        groupLock.lock();
                        // The arguments false and 0 mean an incremental save into data source 0:
                        // existing rows are updated in place, missing ones inserted, and none are
                        // cleared first.
                        saved = saveGroupInfos(getContext(), resp, u, false, 0);
                    } finally {
                        groupLock.unlock();
                    }
                    // Only a save whose whole batch succeeded notifies the per-group URIs. The
                    // broadcast below is sent whether or not the save worked.
                    if (saved) {
                        notifyGroupsChanged(getContext(), resp);
                    }

                    // The ADD_GROUP intent goes out on every code-1 reply. group_id and group_type
                    // are added only when the first returned group has status "1" and a non-null
                    // id, and group_type is also left out when that group's type is null, so
                    // receivers must handle an intent with no extras.
                    Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.ADD_GROUP");
                    if (infos != null && !infos.isEmpty()) {
                        GroupInfo2 info;
                        info = infos.get(0);
                        if ("1".equals(info.getStatus())) {
                            Long groupId = info.getId();
                            if (groupId != null) {
                                String groupType = info.getType();
                                if (groupType != null) {
                                    intent.putExtra("group_type", groupType);
                                }
                                intent.putExtra("group_id", String.valueOf(groupId));
                            }
                        }
                    }
                    sendLocalBroadcast(getContext(), intent);
                }
                break;
            }

            case 257: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.JOIN_GROUP");
                    sendLocalBroadcast(getContext(), intent);
                }
                break;
            }
            case 259:
            case 262:
            case 263:
            case 265: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // Only type 259 (requestUserGroups) replaces the user's cached rows; 262, 263
                    // and 265 merge into them.
                    boolean cleanOldData = type == 259;
                    String u = null;
                    // Type 262 comes from addRelation, which stores RelationParams; the other
                    // three types store the user id string directly.
                    if (type == 262) {
                        u = ((RelationParams) header.getExtra()).getUserId();
                    } else {
                        u = (String) header.getExtra();
                    }
                    boolean saved = false;
                    try {
                        groupLock.lock();

                        saved = GroupManager.saveGroupInfos(getContext(), resp, u, cleanOldData, 0);
                    } finally {
                        groupLock.unlock();
                    }
                    // After a full replace no per-group notifyChange is sent from here;
                    // incremental saves notify each returned group id through notifyGroupsChanged.
                    if (saved && !cleanOldData) {
                        notifyGroupsChanged(getContext(), resp);
                    }
                }

                break;
            }

            case 260: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.EXIT_GROUP");
                    // RelationRequest is the extra that removeRelations stores, so this branch
                    // sees it only when removeRelations is called with responseType 260. The group
                    // number given there is forwarded in the EXIT_GROUP intent.
                    intent.putExtra("group_number", ((RelationRequest) header.getExtra()).getGroupNumber());
                    sendLocalBroadcast(getContext(), intent);
                }
                break;
            }

            case 261:
            {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<GroupMember> members  = resp.getRelations();
                    // A null or empty relation list makes no saveJsonCache call, so whatever entry
                    // was cached earlier is not overwritten with nothing.
                    if (members != null && !members.isEmpty()) {
                        QueryParams params = (QueryParams) header.getExtra();
                        String userId = params.getUserId();
                        String groupNumber = params.getGroupNumber();
                        String groupType = params.getGroupType();
                        // "5" selects the smembers_new key; any other or missing type selects
                        // members_new. The user id goes in as the first argument, so for user u1
                        // and group g1 the key reads u1_g1_members_new.
                        if (!StringUtils.isBlank(groupType) && "5".equals(groupType)) {
                            Utility.saveJsonCache(getContext(), userId, getSmembersNewTable(userId, groupNumber), resp);
                        } else {
                            Utility.saveJsonCache(getContext(), userId, getMembersNewTable(userId, groupNumber), resp);
                        }
                    }
                }
                break;
            }
            case 264:
            case 267:
            case 277: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    QueryParams params = (QueryParams) header.getExtra();
                    String userId = params.getUserId();
                    String groupNumber = params.getGroupNumber();
                    List<GroupMember> members  = resp.getRelations();
                    if (members != null && !members.isEmpty()) {
                        // One branch serves three list queries; only the key differs, and it is
                        // chosen by type. As with 261, nothing is written when the relation list
                        // is null or empty.
                        if (type == 264) {
                            Utility.saveJsonCache(getContext(), userId, getManagersTable(userId, groupNumber), resp);
                        } else if (type == 267) {
                            Utility.saveJsonCache(getContext(), userId, getApprovalsTable(userId, groupNumber), resp);
                        } else if (type == 277) {
                            Utility.saveJsonCache(getContext(), userId, getWorkTable(userId, groupNumber), resp);
                        }
                    }
                }
                break;
            }
            case 266: {
                SchoolResponse resp = (SchoolResponse) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // querySchoolByGroupId stored a SchoolUserRef whose schoolId is the group id.
                    // The whole SchoolResponse is cached on code 1 without checking its contents.
                    SchoolResponse.SchoolUserRef params = (SchoolResponse.SchoolUserRef) header.getExtra();
                    String userId = params.getUserId();
                    String groupId = params.getSchoolId();
                    Utility.saveJsonCache(getContext(), userId, getSchoolInfoTable(userId, groupId), resp);
                }
                break;
            }
            case 275: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // Uses the same SchoolUserRef shape as 266, set by queryMailboxReceivers. Only
                    // a non-empty relation list is cached under getMailboxTable.
                    SchoolResponse.SchoolUserRef params = (SchoolResponse.SchoolUserRef) header.getExtra();
                    String userId = params.getUserId();
                    String groupId = params.getSchoolId();
                    List<GroupMember> members  = resp.getRelations();
                    if (members != null && !members.isEmpty()) {
                        Utility.saveJsonCache(getContext(), userId, getMailboxTable(userId, groupId), resp);
                    }
                }
                break;
            }
            case 270: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // Unlike the relation-list branches, this one tests getGroups rather than
                    // getRelations before writing the getSchoolClassTable entry.
                    List<GroupInfo2> classs  = resp.getGroups();
                    if (classs != null && !classs.isEmpty()) {
                        QueryParams params = (QueryParams) header.getExtra();
                        String userId = params.getUserId();
                        String groupNumber = params.getGroupNumber();
                        Utility.saveJsonCache(getContext(), userId, getSchoolClassTable(userId, groupNumber), resp);
                    }
                }
                break;
            }

            case 271:
            case 273: {
                BaseResponse br = (BaseResponse) response.getData();
                if (br != null && br.getCode() == 1) {
                    UserNickname u;
                    String userId = null;
                    // For 273, the nickname comes from the response body and the user id from the
                    // header. For 271, both come from the UserNickname that modifyNickname stored,
                    // and its Long operatorId is turned into a String.
                    if (type == 273) {
                        u = ((UserNicknameResp) br).getUserNickname();
                        userId = (String) header.getExtra();
                    } else {
                        u = (UserNickname) header.getExtra();
                        if (u.getOperatorId() != null) {
                            userId = String.valueOf(u.getOperatorId());
                        }
                    }
                    // Nothing is written when the 271 extra had a null operator id or the 273 body
                    // held no UserNickname object.
                    if (u != null && userId != null) {
                        Long personId = u.getUserId();
                        String name = u.getNickname();
                        // Only a non-blank name for a known person is written, so a blank nickname
                        // never reaches the Pmi or Is rows.
                        if (personId != null && !StringUtils.isBlank(name)) {
                            ArrayList<ContentProviderOperation> operations = null;
                            String pId = String.valueOf(personId);
                            try {
                                personMemoLock.lock();
                                ContentResolver cr = getContext().getContentResolver();
                                ContentValues values = new ContentValues(3);
                                values.put("personId", pId);
                                values.put("name", name);
                                values.put("userId", userId);
                                operations = new ArrayList<ContentProviderOperation>();
                                // Both operations are updates only. They change a Pmi row matching
                                // this personId and userId, or an Is row whose wuId is the person
                                // id; when no such row exists, nothing is inserted.
                                operations.add(ContentProviderOperation.newUpdate(CacheContract.Pmi.URI)
                                        .withValues(values)
                                        .withSelection("personId=? AND userId=?", new String[]{ pId, userId }).build());

                                values.clear();
                                values.put("wuName", name);
                                operations.add(ContentProviderOperation.newUpdate(CacheContract.Is.URI)
                                        .withValues(values)
                                        .withSelection("wuId=? AND userId=?", new String[]{ pId, userId }).build());

                                // 真正插入数据库
                                try {
                                    // Errors from the batch are logged and swallowed, so a failed
                                    // nickname write does not disturb response handling. The
                                    // operation list is cleared in finally either way.
                                    cr.applyBatch("cn.jalrovo.gz.yuyan", operations);
                                } catch (Exception e) {
                                    Logger.e("GroupManager", "save person memo info error", e);
                                } finally {
                                    operations.clear();
                                }

                            } finally {
                                personMemoLock.unlock();
                            }
                        }
                    }
                }
                break;
            }

            case 276: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    QueryParams params = (QueryParams) header.getExtra();
                    String userId = params.getUserId();
                    String groupNumber = params.getGroupNumber();
                    // Same rule as the other list caches: the unActive key is written only for a
                    // non-empty relation list.
                    List<GroupMember> activeLists = resp.getRelations();
                    if (activeLists != null && !activeLists.isEmpty()) {
                        Utility.saveJsonCache(getContext(), userId, getUnActiveTable(userId, groupNumber), resp);
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Each key helper formats its two arguments into one cache key with a fixed suffix; for
     * example, getSmembersTable("g1", "u2") gives "g1_u2_smembers". The argument order at the call
     * site decides which value comes first, so readers must pass arguments in the same order as
     * the writer.
     */
    public static String getSmembersTable(String groupNumber, String userId) {
        return String.format("%s_%s_smembers", groupNumber, userId);
    }

    public static String getMembersTable(String groupNumber, String userId) {
        return String.format("%s_%s_members", groupNumber, userId);
    }

    /**
     * onResponse writes this key for type 261 whenever the stored groupType is not "5".
     */
    public static String getMembersNewTable(String groupNumber, String userId) {
        return String.format("%s_%s_members_new", groupNumber, userId);
    }

    /**
     * onResponse writes this key for type 261 when the stored groupType is exactly "5".
     */
    public static String getSmembersNewTable(String groupNumber, String userId) {
        return String.format("%s_%s_smembers_new", groupNumber, userId);
    }

    /**
     * Written by the type-264 branch; build the key only through this helper so the text matches
     * exactly what was stored.
     */
    public static String getManagersTable(String groupNumber, String userId) {
        return String.format("%s_%s_managers", groupNumber, userId);
    }

    /**
     * Written by the type-267 branch. Readers should call this helper rather than retype the
     * suffix, so both sides produce the same string.
     */
    public static String getApprovalsTable(String groupNumber, String userId) {
        return String.format("%s_%s_aprovals", groupNumber, userId);
    }

    /**
     * Written by the type-277 branch for the workorder delegater list.
     */
    public static String getWorkTable(String groupNumber, String userId) {
        return String.format("%s_%s_work", groupNumber, userId);
    }

    /**
     * Written by the type-270 branch when the reply contains groups.
     */
    public static String getSchoolClassTable(String groupNumber, String userId) {
        return String.format("%s_%s_SchoolClass", groupNumber, userId);
    }

    /**
     * Written by the type-275 branch, with the user id and the SchoolUserRef schoolId as
     * arguments.
     */
    public static String getMailboxTable(String groupNumber, String userId) {
        return String.format("%s_%s_Mailbox", groupNumber, userId);
    }

    /**
     * Written by the type-266 branch, which caches the whole SchoolResponse.
     */
    public static String getSchoolInfoTable(String groupNumber, String userId) {
        return String.format("%s_%s_schoolInfo", groupNumber, userId);
    }

    /**
     * Written by the type-276 branch when the relation list is non-empty.
     */
    public static String getUnActiveTable(String groupNumber, String userId) {
        return String.format("%s_%s_unActive", groupNumber, userId);
    }

    /**
     * Unlike most queries, this one returns no handle. It uses type 266 with SchoolResponse as the
     * parse class. The group id goes both into the URL path and into the SchoolUserRef schoolId,
     * which onResponse reads back to build the cache key.
     */
    public void querySchoolByGroupId(String groupId, String userId, long offset, ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(266);
        SchoolResponse.SchoolUserRef params = new SchoolResponse.SchoolUserRef();
        params.setSchoolId(groupId);
        params.setUserId(userId);
        header.setExtra(params);
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/school/getSchoolByGroupId/%1$s.json?ts=%2$d", groupId,
                        Long.valueOf(offset)), null,
                header, new ResponseDispatcher(this, l), SchoolResponse.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * The URL carries userId before groupId. The caller's listener is used directly, with
     * RelationListResponse as the parse class, and type 272 has no onResponse case, so nothing is
     * cached here.
     */
    public RequestHandle queryGroupRelations(String groupId, String userId, ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(272);
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/group/relations/%1$s/%2$s.json", userId, groupId), null,
                header, l, RelationListResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Type 275 with a SchoolUserRef that holds the group id as schoolId. onResponse caches a
     * non-empty receiver list under getMailboxTable for this user.
     */
    public RequestHandle queryMailboxReceivers(String userId, String groupId, long offset, ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(275);
        SchoolResponse.SchoolUserRef params = new SchoolResponse.SchoolUserRef();
        params.setSchoolId(groupId);
        params.setUserId(userId);
        header.setExtra(params);
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/mailbox/query/receiver/%1$s.json", groupId, Long.valueOf(offset)),
                null, header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Posts the caller's member unchanged inside a one-element relation list. It shares type 269
     * with setRelationState, and onResponse has no case for that type.
     */
    public void setSchoolManager(GroupMember member, ResponseListener l)
    {
        ResponseHeader header = new ResponseHeader();
        header.setType(269);

        RelationListRequest r = new RelationListRequest();
        ArrayList<GroupMember> list = new ArrayList<GroupMember>();
        list.add(member);
        r.setRelations(list);

        GsonRequest request = new GsonRequest(getContext(),
                1, ServerUrls.getServerUrl("/rest/group/setSchoolManager.json"),
                GsonProvider.getGson().toJson(r), header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Type 270 with a QueryParams extra. onResponse caches the reply under getSchoolClassTable
     * when it contains any groups.
     */
    public void querySchoolSubGroups(String number, String userId, long offset, ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(270);

        QueryParams params = new QueryParams();
        params.setUserId(userId);
        params.setGroupNumber(number);
        header.setExtra(params);
        header.setExtra(params);
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/group/querySchoolSubGroup/%1$s.json?ts=%2$d", number,
                        Long.valueOf(offset)), null,
                header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     *
     * @param personId 被修改昵称的人员ID
     * @param nickname 昵称
     * @param userId 操作人Id
     * @param l
     */
    public void modifyNickname(String personId, String nickname, String userId, ResponseListener l)
    {
        // Both ids are parsed with Long.parseLong before anything is queued, so a null or
        // non-numeric userId or personId throws NumberFormatException and no request is sent. The
        // same UserNickname object goes into both the body and the header extra. That is how the
        // 271 branch of onResponse knows which operator and person to update locally after a
        // code-1 reply; the parse class is BaseResponse.
        ResponseHeader header = new ResponseHeader();
        header.setType(271);

        UserNicknameReq r = new UserNicknameReq();
        UserNickname u = new UserNickname();
        u.setOperatorId(Long.valueOf(Long.parseLong(userId)));
        u.setUserId(Long.valueOf(Long.parseLong(personId)));
        u.setNickname(nickname);
        header.setExtra(u);

        r.setUserNickname(u);

        GsonRequest request = new GsonRequest(getContext(),
                1, ServerUrls.getServerUrl("/rest/user/modify/nickname.json"),
                GsonProvider.getGson().toJson(r), header, new ResponseDispatcher(this, l), BaseResponse.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * 获取人物昵称
     * @param personId
     * @param userId
     * @param listener
     */
    public RequestHandle queryNickname(String personId, String userId, ResponseListener listener) {
        // Only the two ids are sent, and the nickname comes back inside a UserNicknameResp. The
        // header extra is the raw userId string, which type 273 uses as the owner of the Pmi and
        // Is rows it updates. As in modifyNickname, non-numeric ids throw before anything is
        // queued.
        ResponseHeader header = new ResponseHeader();
        header.setType(273);
        header.setExtra(userId);

        UserNicknameReq r = new UserNicknameReq();
        UserNickname u = new UserNickname();
        u.setOperatorId(Long.valueOf(Long.parseLong(userId)));
        u.setUserId(Long.valueOf(Long.parseLong(personId)));

        r.setUserNickname(u);

        GsonRequest request = new GsonRequest(getContext(),
                1, ServerUrls.getServerUrl("/rest/user/query/nickname.json"),
                GsonProvider.getGson().toJson(r), header, new ResponseDispatcher(this, listener), UserNicknameResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    public void addRelation(String groupId, String name, String nickname, String userId, long id, ResponseListener l)
    {
        // The RelationParams extra keeps the name, nickname and user id, but the type-262 branch
        // of onResponse reads only the user id, which decides whose cache the returned data is
        // merged into.
        ResponseHeader header = new ResponseHeader();
        header.setType(262);
        RelationParams params = new RelationParams();
        params.setName(name);
        params.setNickname(nickname);
        params.setUserId(userId);
        header.setExtra(params);

        RelationListRequest r = new RelationListRequest();
        ArrayList<GroupMember> list = new ArrayList<GroupMember>(1);
        GroupMember member = new GroupMember();
        member.setId(Long.valueOf(id));
        member.setName(name);
        member.setNickname(nickname);
        member.setGroupId(groupId);
        list.add(member);
        r.setRelations(list);

        GsonRequest request = new GsonRequest(getContext(),
                1, ServerUrls.getServerUrl("/rest/group/relation.json"),
                GsonProvider.getGson().toJson(r), header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
    }

    public void removeRelations(long[] ids, String groupNumber, int responseType, ResponseListener l)
    {
        // Each id becomes a member with status "d"; for example, ids {7, 9} send two entries.
        // responseType picks the onResponse branch, and 260 sends EXIT_GROUP carrying groupNumber.
        // A null ids array throws at ids.length, and an empty array sends an empty relation list.
        ResponseHeader header = new ResponseHeader();
        header.setType(responseType);
        RelationRequest relationRequest = new RelationRequest();
        relationRequest.setIds(ids);
        relationRequest.setGroupNumber(groupNumber);
        header.setExtra(relationRequest);

        RelationListRequest r = new RelationListRequest();
        ArrayList<GroupMember> list = new ArrayList<GroupMember>(ids.length);
        for (long id : ids) {
            GroupMember member = new GroupMember();
            member.setId(Long.valueOf(id));
            member.setStatus("d");
            list.add(member);
        }

        r.setRelations(list);

        GsonRequest request = new GsonRequest(getContext(),
                1, ServerUrls.getServerUrl("/rest/group/relation.json"),
                GsonProvider.getGson().toJson(r), header, new ResponseDispatcher(this, l), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
    }


    /**
     * Header extra for removeRelations; the type-260 branch reads only getGroupNumber. As a
     * non-static inner class, each instance keeps a reference to the GroupManager that created it.
     */
    public final class RelationRequest {
        private String groupNumber;
        private long[] ids;

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public void setIds(long[] ids) {
            this.ids = ids;
        }

        public long[] getIds() {
            return ids;
        }
    }
    /**
     * Header extra for the list queries. groupType stays null unless requestGroupInfo is given a
     * non-blank type, and only the type-261 branch reads it.
     */
    public final class QueryParams {
        private String userId;
        private String groupNumber;
        private String groupType;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public String getGroupType() {
            return groupType;
        }

        public void setGroupType(String groupType) {
            this.groupType = groupType;
        }
    }

    /**
     * Header extra for addRelation; onResponse reads only getUserId from it.
     */
    public final class RelationParams {
        private String name;
        private String nickname;
        private String userId;

        public String getNickname() {
            return nickname;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUserId() {
            return userId;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * Appends App-table operations for one response to operations; nothing runs until
     * saveGroupInfos applies the batch. When deleteOldData is true (incremental mode), it first
     * asks DataHelper which incoming ids already have rows for this user, emits updates for those
     * and inserts for the rest. When it is false, every kept item becomes an insert. Null items
     * and null or below-1 ids are skipped, status "d" becomes a delete, and unlike the other
     * helpers it writes no ds column.
     */
    private static void saveAppRelations(Context context, ArrayList<ContentProviderOperation> operations,
            String userId, List<AppInfo> items, ContentValues contentValues, boolean deleteOldData) {
        if (items == null || items.isEmpty()) {
            return;
        }

        ArrayList<String> appIds = null;
        if (deleteOldData) {
            // Collects each positive, non-deleted id once; for example, ids 3, 3, 5 and a deleted
            // 6 give ["3", "5"], so the provider lookup gets no duplicates.
            ArrayList<String> ids = new ArrayList<String>();
            for (AppInfo app : items) {
                if (app == null) {
                    continue;
                }

                Long id = app.getId();
                if (id == null || id < 1 || "d".equals(app.getStatus())) {
                    continue;
                }

                String sId = String.valueOf(id);
                if (!ids.contains(sId)) {
                    ids.add(sId);
                }
            }

            // No lookup runs when nothing qualifies; appIds then stays null, so every item is
            // inserted.
            if (!ids.isEmpty()) {
                appIds = DataHelper.AppEntry.queryAppIds(context, ids.toArray(new String[ids.size()]), userId);
                ids.clear();
            }
        }

        boolean hit = false;
        DataHelper.AppEntry appEntry = new DataHelper.AppEntry();
        appEntry.setUserId(userId);
        String appId;

        for (AppInfo app : items) {
            if (app == null) {
                continue;
            }

            Long id = app.getId();
            if (id == null || id < 1) {
                continue;
            }

            appId = String.valueOf(id);
            if ("d".equals(app.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(CacheContract.App.URI)
                        .withSelection("appId=? AND userId=?", new String[]{appId, userId})
                        .build());
                // A deleted id is also removed from appIds, so a later non-deleted item with the
                // same id is inserted after the delete instead of updating a row that will be
                // gone.
                if (appIds != null) {
                    appIds.remove(appId);
                }
                continue;
            }

            // hit is recomputed only in incremental mode; otherwise it stays false for the whole
            // loop and every row is inserted.
            if (deleteOldData) {
                hit = appIds != null && appIds.contains(appId);
            }

            // appEntry is one reused object. Each field written here is set again for every item,
            // so none of these values carries over from the previous row.
            appEntry.setAppId(String.valueOf(app.getId()));
            appEntry.setType(app.getType());
            appEntry.setName(app.getName());
            appEntry.setStatus(app.getStatus());
            // -888 表示没有值
            String time = app.getModifyTime();
            // A blank time and an unparsable GMT time both become -888, the no-value marker,
            // rather than failing the save.
            if (StringUtils.isBlank(time)) {
                appEntry.setModifyTime(-888L);
            } else {
                Date d = TimeFormatUtil.parseGmtTime(time);
                if (d == null) {
                    appEntry.setModifyTime(-888L);
                } else {
                    appEntry.setModifyTime(d.getTime());
                }
            }
            Integer sort = app.getSort();
            if (sort != null) {
                appEntry.setSort(sort.intValue());
            } else {
                appEntry.setSort(-888);
            }
            appEntry.setLogo(app.getLogo());
            appEntry.setNpIc(app.getPressLogo());
            appEntry.setMnIc(app.getCardShowLogo());
            appEntry.setMpIc(app.getCardShowPressLogo());
            appEntry.setUrl(app.getUrl());

            // One ContentValues is shared across all items and across the helpers. It is cleared
            // before each fill so columns from the previous item do not leak into this operation,
            // and a new one is made only if the caller passed null.
            if (contentValues == null) {
                contentValues = new ContentValues();
            } else {
                contentValues.clear();
            }
            if (hit) {
                appEntry.fillValues(contentValues);
                ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(CacheContract.App.URI)
                        .withValues(contentValues)
                        .withSelection("appId=? AND userId=?", new String[]{appId, userId});
                operations.add(b.build());
            } else {
                // New rows default to status "1" when the server sent none; updates keep whatever
                // status arrived, including null.
                if (appEntry.getStatus() == null) {
                    appEntry.setStatus("1");
                }
                appEntry.fillValues(contentValues);
                ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(CacheContract.App.URI)
                        .withValues(contentValues);
                operations.add(b.build());

                // Recording the inserted id turns a second item with the same id later in this
                // list into an update rather than a second insert. This holds in incremental mode
                // only, because hit is not recomputed otherwise.
                if (appIds == null) {
                    appIds = new ArrayList<String>();
                }
                appIds.add(appId);
            }
        }
        if (appIds != null) {
            appIds.clear();
        }
    }

    /**
     * Follows the same lookup, update, insert and delete pattern as saveAppRelations for group
     * rows, keyed by gId and userId. New rows also carry ds = dataSource, which is the column a
     * full replace for that source deletes by.
     */
    private static void saveGroupMembers(Context context, ArrayList<ContentProviderOperation> operations,
            String userId, List<GroupInfo2> items, ContentValues contentValues, boolean deleteOldData,
            int dataSource) {
        if (items == null || items.isEmpty()) {
            return;
        }

        ArrayList<String> groupNumbers = null;
        if (deleteOldData) {
            ArrayList<String> groupIds = new ArrayList<String>();
            for (GroupInfo2 group : items) {
                if (group == null) {
                    continue;
                }

                Long id = group.getId();
                if (id == null || id < 1 || "d".equals(group.getStatus())) {
                    continue;
                }

                String sId = String.valueOf(id);
                if (!groupIds.contains(sId)) {
                    groupIds.add(sId);
                }
            }

            if (!groupIds.isEmpty()) {
                // Returns the subset of these ids that the user already has cached. Despite the
                // variable name, the list holds gId strings and is compared against groupId below.
                groupNumbers = DataHelper.Group.queryGroupIds(context, CacheContract.G.URI,
                        groupIds.toArray(new String[groupIds.size()]), userId);
                groupIds.clear();
            }
        }

        boolean hit = false;
        DataHelper.Group group = new DataHelper.Group();
        group.setUserId(userId);
        String groupId;
        for (GroupInfo2 group2 : items) {
            if (group2 == null) {
                continue;
            }

            Long id = group2.getId();
            if (id == null || id < 1) {
                continue;
            }

            groupId = String.valueOf(id);
            if ("d".equals(group2.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(CacheContract.G.URI)
                        .withSelection("gId=? AND userId=?", new String[]{groupId, userId})
                        .build());
                // 类型为 8 的群被删除时，同时删除其下属数据
                if ("8".equals(group2.getType())) {
                    operations.add(ContentProviderOperation.newDelete(CacheContract.M.SUB_URI)
                            .withSelection("gNo=? AND userId=?", new String[]{group2.getGroupId(), userId})
                            .build());
                }

                if (groupNumbers != null) {
                    groupNumbers.remove(groupId);
                }
                continue;
            }

            if (deleteOldData) {
                hit = groupNumbers != null && groupNumbers.contains(groupId);
            }

            group.setGId(String.valueOf(group2.getId()));
            group.setNumber(group2.getGroupId());
            group.setName(group2.getName());
            group.setDesc(group2.getDescription());
            group.setTitle(group2.getTitle());
            group.setType(group2.getType());
            group.setStatus(group2.getStatus());
            group.setUnionId(group2.getUnionId());
            group.setBackground(group2.getBackground());
            group.setNickname(group2.getNickname());
            group.setSubType(group2.getSubType());
            // A missing member count is stored as -888, the same no-value marker used for times,
            // sorts and display modes.
            Integer memberCount = group2.getCount();
            if (memberCount != null) {
                group.setMemberCount(memberCount.intValue());
            } else {
                group.setMemberCount(-888);
            }
            group.setCreator(group2.getCreator());
            group.setCreatorName(group2.getCreatorName());
            group.setLogo(group2.getLogo());
            group.setExtension(group2.getExtension());
            group.setCampus(group2.getCampus());
            group.setYear(group2.getYear());
            group.setSchoolName(group2.getSchoolName());
            String time = group2.getModifyTime();
            if (StringUtils.isBlank(time)) {
                group.setModifyTime(-888L);
            } else {
                Date d = TimeFormatUtil.parseGmtTime(time);
                if (d == null) {
                    group.setModifyTime(-888L);
                } else {
                    group.setModifyTime(d.getTime());
                }
            }

            if (contentValues == null) {
                contentValues = new ContentValues();
            } else {
                contentValues.clear();
            }
            if (hit) {
                group.fillValues(contentValues);
                ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(CacheContract.G.URI)
                        .withValues(contentValues)
                        .withSelection("gId=? AND userId=?", new String[]{groupId, userId});
                operations.add(b.build());
            } else {
                if (group.getStatus() == null) {
                    group.setStatus("1");
                }
                group.fillValues(contentValues);
                // ds is put only on the insert path here; the update path adds nothing beyond what
                // fillValues writes.
                contentValues.put("ds", Integer.valueOf(dataSource));

                ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(CacheContract.G.URI)
                        .withValues(contentValues);
                operations.add(b.build());

                if (groupNumbers == null) {
                    groupNumbers = new ArrayList<String>();
                }
                groupNumbers.add(groupId);
            }
        }
        if (groupNumbers != null) {
            groupNumbers.clear();
        }
    }

    /**
     * Follows the same pattern for group-app relation rows (Gar), keyed by aId and userId. The
     * item's type fills both the type and the category fields, and a missing displayMode becomes
     * -888.
     */
    private static void saveAppItems(Context context, ArrayList<ContentProviderOperation> operations,
            String userId, List<GroupCategory> items, ContentValues contentValues, boolean deleteOldData, int dataSource) {
        if (items == null || items.isEmpty()) {
            return;
        }

        ArrayList<String> appIds = null;
        if (deleteOldData) {
            ArrayList<String> ids = new ArrayList<String>();
            for (GroupCategory app : items) {
                if (app == null) {
                    continue;
                }

                Long id = app.getId();
                if (id == null || id < 1 || "d".equals(app.getStatus())) {
                    continue;
                }

                String sId = String.valueOf(id);
                if (!ids.contains(sId)) {
                    ids.add(sId);
                }
            }

            if (!ids.isEmpty()) {
                appIds = DataHelper.GroupApp.queryAppIds(context, ids.toArray(new String[ids.size()]), userId);
                ids.clear();
            }
        }

        boolean hit = false;
        DataHelper.GroupApp app = new DataHelper.GroupApp();
        app.setUserId(userId);
        String aId;

        for (GroupCategory app2 : items) {
            if (app2 == null) {
                continue;
            }

            Long id = app2.getId();
            if (id == null || id < 1) {
                continue;
            }

            aId = String.valueOf(id);
            if ("d".equals(app2.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(CacheContract.Gar.URI)
                        .withSelection("aId=? AND userId=?", new String[]{aId, userId})
                        .build());
                if (appIds != null) {
                    appIds.remove(aId);
                }
                continue;
            }

            if (deleteOldData) {
                hit = appIds != null && appIds.contains(aId);
            }

            app.setAppId(String.valueOf(app2.getId()));
            app.setGroupId(app2.getGroupId());
            app.setType(app2.getType());
            app.setName(app2.getName());
            app.setStatus(app2.getStatus());
            Integer displayMode = app2.getDisplayMode();
            if (displayMode != null) {
                app.setDisplayMode(displayMode.intValue());
            } else {
                app.setDisplayMode(-888);
            }
            app.setCategory(app2.getType());
            app.setHideClient(app2.getHideClient());
            app.setLogo(app2.getLogo());
            app.setNpIc(app2.getPressLogo());
            app.setMnIc(app2.getCardShowLogo());
            app.setMpIc(app2.getCardShowPressLogo());

            if (contentValues == null) {
                contentValues = new ContentValues();
            } else {
                contentValues.clear();
            }
            if (hit) {
                app.fillValues(contentValues);
                ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(CacheContract.Gar.URI)
                        .withValues(contentValues)
                        .withSelection("aId=? AND userId=?", new String[]{aId, userId});
                operations.add(b.build());
            } else {
                if (app.getStatus() == null) {
                    app.setStatus("1");
                }
                app.fillValues(contentValues);
                contentValues.put("ds", Integer.valueOf(dataSource));

                ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(CacheContract.Gar.URI)
                        .withValues(contentValues);
                operations.add(b.build());

                if (appIds == null) {
                    appIds = new ArrayList<String>();
                }
                appIds.add(aId);
            }
        }
        if (appIds != null) {
            appIds.clear();
        }
    }

    /**
     * Follows the same pattern for relation rows (Gr), keyed by rId and userId, with one
     * difference. A relation with status "d" is queued for deletion but not skipped, so its
     * MetaData children still go to saveMembers.
     */
    private static void saveUserRelations(Context context, ArrayList<ContentProviderOperation> operations,
            String userId, List<GroupMember> items, ContentValues contentValues, boolean deleteOldData, int dataSource) {
        if (items == null || items.isEmpty()) {
            return;
        }

        ArrayList<String> ids = null;
        if (deleteOldData) {
            ids = new ArrayList<String>();
            for (GroupMember item : items) {
                if (item == null) {
                    continue;
                }
                Long id = item.getId();
                if (id == null || id < 1 || "d".equals(item.getStatus())) {
                    continue;
                }
                String sId = String.valueOf(id);
                if (!ids.contains(sId)) {
                    ids.add(sId);
                }
            }

            if (!ids.isEmpty()) {
                // ids is replaced by the ids the provider already holds for this user; that list,
                // not the incoming one, decides update versus insert.
                ids = DataHelper.GroupStudent.queryRIds(context, ids.toArray(new String[ids.size()]), userId);
            }
        }

        boolean hit = false;
        DataHelper.GroupStudent item = new DataHelper.GroupStudent();
        item.setUserId(userId);
        String rId;

        for (GroupMember item2 : items) {
            if (item2 == null) {
                continue;
            }

            Long id = item2.getId();
            if (id == null || id < 1) {
                continue;
            }

            rId = String.valueOf(id);
            if ("d".equals(item2.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(CacheContract.Gr.URI)
                        .withSelection("rId=? AND userId=?", new String[]{rId, userId})
                        .build());
                if (ids != null) {
                    ids.remove(rId);
                }
            } else {
                if (deleteOldData) {
                    hit = ids != null && ids.contains(rId);
                }

                item.setRId(String.valueOf(item2.getId()));
                item.setGNo(item2.getGroupId());
                item.setPId(item2.getUserId());
                item.setName(item2.getName());
                item.setAvatar(item2.getAvatar());
                item.setType(item2.getType());
                item.setStatus(item2.getStatus());
                item.setMobile(item2.getMobile());
                item.setNickname(item2.getNickname());
                item.setRemark(item2.getRemark());
                item.setGroupName(item2.getGroupName());
                item.setSubject(item2.getSubject());
                item.setUserType(item2.getUserType());
                item.setSort(item2.getSort());
                item.setBirth(item2.getBirthDay());
                item.setParentId(item2.getParentId());
                item.setStudentNo(item2.getStudentNo());

                if (contentValues == null) {
                    contentValues = new ContentValues();
                } else {
                    contentValues.clear();
                }
                if (hit) {
                    item.fillValues(contentValues);
                    ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(CacheContract.Gr.URI)
                            .withValues(contentValues)
                            .withSelection("rId=? AND userId=?", new String[]{rId, userId});
                    operations.add(b.build());
                } else {
                    if (item.getStatus() == null) {
                        item.setStatus("1");
                    }
                    item.fillValues(contentValues);
                    contentValues.put("ds", Integer.valueOf(dataSource));

                    ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(CacheContract.Gr.URI)
                            .withValues(contentValues);
                    operations.add(b.build());

                    if (ids == null) {
                        ids = new ArrayList<String>();
                    }
                    ids.add(rId);
                }
            }

            // 插入子项
            // 需要操作子项 members
            List<MetaData> members = item2.getMetaDatas();
            // Children are appended right after their parent's operation, so within the batch each
            // relation is written before its own metadata rows.
            if (members != null && !members.isEmpty()) {
                // As for the relations: a full replace inserts, since its deletes run first.
                saveMembers(context, operations, userId, members, contentValues, deleteOldData, dataSource);
            }

        }
        if (ids != null) {
            ids.clear();
        }
    }

    /**
     * Follows the same pattern for metadata rows (Mt), keyed by mId and userId. It runs once per
     * relation for that relation's children, and once from saveGroupInfos for the response's
     * top-level metaDatas; each call builds its own lookup list.
     */
    private static void saveMembers(Context context, ArrayList<ContentProviderOperation> operations,
            String userId, List<MetaData> items, ContentValues contentValues, boolean deleteOldData, int dataSource) {
        if (items == null || items.isEmpty()) {
            return;
        }

        ArrayList<String> ids = null;
        if (deleteOldData) {
            ids = new ArrayList<String>();
            for (MetaData item : items) {
                if (item == null) {
                    continue;
                }
                Long id = item.getId();
                if (id == null || id < 1 || "d".equals(item.getStatus())) {
                    continue;
                }
                String sId = String.valueOf(id);
                if (!ids.contains(sId)) {
                    ids.add(sId);
                }
            }

            if (!ids.isEmpty()) {
                ids = DataHelper.Extension.queryMIds(context, ids.toArray(new String[ids.size()]), userId);
            }
        }

        boolean hit = false;
        DataHelper.Extension item = new DataHelper.Extension();
        item.setUserId(userId);
        String mId;

        for (MetaData item2 : items) {
            if (item2 == null) {
                continue;
            }

            Long id = item2.getId();
            if (id == null || id < 1) {
                continue;
            }

            mId = String.valueOf(id);
            if ("d".equals(item2.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(CacheContract.Mt.URI)
                        .withSelection("mId=? AND userId=?", new String[]{mId, userId})
                        .build());
                if (ids != null) {
                    ids.remove(mId);
                }
                continue;
            }

            if (deleteOldData) {
                hit = ids != null && ids.contains(mId);
            }

            item.setMId(String.valueOf(item2.getId()));
            item.setCId(String.valueOf(item2.getUserId()));
            item.setKey(item2.getKey());
            item.setObj(item2.getObj());
            item.setName(item2.getName());
            item.setMT(item2.getMetaType());
            item.setEx(item2.getExtension());
            item.setStatus(item2.getStatus());
            item.setSort(item2.getSort());

            if (contentValues == null) {
                contentValues = new ContentValues();
            } else {
                contentValues.clear();
            }
            if (hit) {
                item.fillValues(contentValues);
                ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(CacheContract.Mt.URI)
                        .withValues(contentValues)
                        .withSelection("mId=? AND userId=?", new String[]{mId, userId});
                operations.add(b.build());
            } else {
                if (item.getStatus() == null) {
                    item.setStatus("1");
                }
                item.fillValues(contentValues);
                contentValues.put("ds", Integer.valueOf(dataSource));

                ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(CacheContract.Mt.URI)
                        .withValues(contentValues);
                operations.add(b.build());

                if (ids == null) {
                    ids = new ArrayList<String>();
                }
                ids.add(mId);
            }
        }
        if (ids != null) {
            ids.clear();
        }
    }

    /** 保存班群，班群成员，管理员列表 */
    public static synchronized boolean saveGroupInfos(Context context, GroupListResp resp, String number, boolean deleteOldData, int dataSource)
    {
        // Builds one operation batch from the five lists in resp, applies it with a single
        // applyBatch call, and uses number as the owning user id for every row. The flag passed to
        // the helpers is inverted. A full replace (deleteOldData true) queues the deletes first
        // and tells the helpers to skip the existing-row lookup, so every item is inserted. An
        // incremental save tells them to look up existing rows and update the matches.
        List<GroupInfo2> groups = resp.getGroups();
        List<GroupMember> members = resp.getRelations();
        List<GroupCategory> appItems = resp.getAppRelations();
        List<AppInfo> appInfos = resp.getApps();
        List<MetaData> mates = resp.getMetaDatas();

        // With all five lists empty, an incremental save has nothing to do and reports success. A
        // full replace still goes on, so an empty type-259 reply clears the user's cached rows.
        if ((groups == null || groups.isEmpty()) && (members == null || members.isEmpty())
                && (appItems == null || appItems.isEmpty()) && (mates == null || mates.isEmpty())
                && (appInfos == null || appInfos.isEmpty())) {
            Logger.e("GroupManager", "saveGroupInfos all data is Null.");
            if (!deleteOldData) {
                return true;
            }
        }

        ContentValues v = new ContentValues();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // The group, relation, app-relation and metadata deletes match both userId and ds, so rows
        // from other data sources survive; the App delete matches userId only. They are queued
        // before everything else so the inserts that follow land in emptied tables.
        if (deleteOldData) {
            // 先删除该用户的旧数据
            ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(CacheContract.G.URI)
                    .withSelection("userId=? AND ds=?", new String[]{number, String.valueOf(dataSource)});
            operations.add(b.build());

            b = ContentProviderOperation.newDelete(CacheContract.Gr.URI)
                    .withSelection("userId=? AND ds=?", new String[]{number, String.valueOf(dataSource)});
            operations.add(b.build());

            b = ContentProviderOperation.newDelete(CacheContract.Gar.URI)
                    .withSelection("userId=? AND ds=?", new String[]{number, String.valueOf(dataSource)});
            operations.add(b.build());

            b = ContentProviderOperation.newDelete(CacheContract.Mt.URI)
                    .withSelection("userId=? AND ds=?", new String[]{number, String.valueOf(dataSource)});
            operations.add(b.build());

            b = ContentProviderOperation.newDelete(CacheContract.App.URI)
                    .withSelection("userId=?", new String[]{number});
            operations.add(b.build());
        }

        // 群
        saveGroupMembers(context, operations, number, groups, v, !deleteOldData, dataSource);

        // 用户
        saveUserRelations(context, operations, number, members, v, !deleteOldData, dataSource);

        // App
        saveAppItems(context, operations, number, appItems, v, !deleteOldData, dataSource);
        // Top-level metadata and apps come last. Apps take no dataSource because their rows carry
        // no ds column.
        saveMembers(context, operations, number, mates, v, !deleteOldData, dataSource);
        saveAppRelations(context, operations, number, appInfos, v, !deleteOldData);

        try {
            ContentResolver cr = context.getContentResolver();
            // A null result array or a count mismatch fails the save just as a failed result does.
            // Any exception is logged and also yields false, and the operation list is cleared in
            // finally.
            ContentProviderResult[] results = cr.applyBatch("cn.jalrovo.gz.yuyan", operations);
            if (results == null
                    || results.length != operations.size()
                    || !MGProvider.isBatchSuccessful(results)) {
                Logger.w("GroupManager", "saveGroupInfos failed.");
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.e("GroupManager", "saveGroupInfos error.", e);
        } finally {
            operations.clear();
        }

        return false;
    }

    /** 检查是否存在来自学校的班群 */
    public static boolean hasSchoolGroup(Context context, String userId) {
        // Counts the user's relation rows of type "1" whose gNo is the number of one of that
        // user's MGroup rows of type "5", and returns true when there is at least one. The user id
        // is bound twice: once inside the subquery and once for the relation rows.
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(CacheContract.Gr.URI, DataHelper.PROJECTION_COUNT,
                "type=? AND gNo IN (SELECT number FROM MGroup WHERE type=? AND userId=?) AND userId=?",
                new String[] {"1", "5", userId, userId}, null);
        return DataHelper.readCount(cursor) > 0;
    }

    /** 取得一个班群中未对 Android 客户端隐藏的应用，按应用排序 */
    public static ArrayList<DataHelper.GroupApp> queryGroupApps(Context context, String groupId,
            String displayMode, String userId) {
        // Joins relations to apps through Gar.APP_URI. It keeps rows whose hc text contains none
        // of client, android or all, or is null; for example, "ios" passes and "android,ios" does
        // not. It drops deleted entries on either side and filters by display mode only when one
        // is given. It returns null, not an empty list, when nothing matches.
        String selection;
        String[] selectionArgs;
        if (!StringUtils.isBlank(displayMode)) {
            selection = "GroupAppRelation.gId=? AND ((hc NOT LIKE '%client%' AND hc NOT LIKE '%android%' AND hc NOT LIKE '%all%') OR hc IS NULL) AND GroupAppRelation.dm=? AND GroupAppRelation.status NOT IN ('d') AND App.status NOT IN ('d') AND GroupAppRelation.userId=?";
            selectionArgs = new String[]{groupId, displayMode, userId};
        } else {
            selection = "GroupAppRelation.gId=? AND ((hc NOT LIKE '%client%' AND hc NOT LIKE '%android%' AND hc NOT LIKE '%all%') OR hc IS NULL) AND GroupAppRelation.status NOT IN ('d') AND App.status NOT IN ('d') AND GroupAppRelation.userId=?";
            selectionArgs = new String[]{groupId, userId};
        }
        String[] projection = {"GroupAppRelation.type", "App.name", "GroupAppRelation.name", "GroupAppRelation.dm",
                "App.logo", "App.npIc", "App.mnIc", "App.mpIc", "App.url", "GroupAppRelation.hc"};
        ArrayList<DataHelper.GroupApp> apps = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(CacheContract.Gar.APP_URI, projection, selection, selectionArgs, "App.sort ASC");
            if (DataHelper.getCount(cursor) > 0) {
                apps = new ArrayList<DataHelper.GroupApp>();
                while (cursor.moveToNext()) {
                    DataHelper.GroupApp app = new DataHelper.GroupApp();
                    apps.add(app);
                    app.setType(cursor.getString(0));
                    // The App table's name wins; the relation's own name is used only when that
                    // one is blank.
                    String name = cursor.getString(1);
                    if (StringUtils.isBlank(name)) {
                        name = cursor.getString(2);
                    }
                    app.setName(name);
                    // Column indexes follow the projection order, so adding or moving a column
                    // means changing both places.
                    app.setDisplayMode(cursor.getInt(3));
                    app.setLogo(cursor.getString(4));
                    app.setNpIc(cursor.getString(5));
                    app.setMnIc(cursor.getString(6));
                    app.setMpIc(cursor.getString(7));
                    app.setUrl(cursor.getString(8));
                    app.setHideClient(cursor.getString(9));
                }
            }
        } finally {
            DataHelper.closeQuietly(cursor);
        }
        return apps;
    }

    /** 取得一个班群的对应类型的应用 */
    public static DataHelper.GroupApp queryAppRelation(Context context,
                                                        String groupNumber, String type, String userId) {
        // Looks up one app for a group and type through the joined relation query, without the hc
        // or status filters that queryGroupApps applies. If no row matches, it falls back to the
        // user's App table by type alone, whose result has only a name and icons. It returns null
        // when both lookups miss.
        ContentResolver cr = context.getContentResolver();
        DataHelper.GroupApp app = null;
        Cursor cursor = null;
        try {
            cursor = cr.query(CacheContract.Gar.APP_URI,
                    new String[] {"GroupAppRelation.type", "App.name", "GroupAppRelation.name",
                            "GroupAppRelation.dm", "App.logo", "App.npIc", "App.mnIc", "App.mpIc",
                            "GroupAppRelation.hc"},
                    "GroupAppRelation.gId=? AND GroupAppRelation.type=? AND GroupAppRelation.userId=?",
                    new String[]{groupNumber, type, userId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                app = new DataHelper.GroupApp();
                app.setType(cursor.getString(0));
                String name = cursor.getString(1);
                if (StringUtils.isBlank(name)) {
                    name = cursor.getString(2);
                }
                app.setName(name);
                app.setDisplayMode(cursor.getInt(3));
                app.setLogo(cursor.getString(4));
                app.setNpIc(cursor.getString(5));
                app.setMnIc(cursor.getString(6));
                app.setMpIc(cursor.getString(7));
                app.setHideClient(cursor.getString(8));
            }
        } finally {
            // The first cursor is closed before the variable is reused for the fallback query.
            DataHelper.closeQuietly(cursor);
        }

        if (app == null) { // 再从应用表中取
            try {
                cursor = cr.query(CacheContract.App.URI,
                        new String[] { "name", "logo", "npIc", "mnIc", "mpIc"},
                        "type=? AND userId=?",
                        new String[]{type, userId}, null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    app = new DataHelper.GroupApp();
                    app.setName(cursor.getString(0));
                    app.setLogo(cursor.getString(1));
                    app.setNpIc(cursor.getString(2));
                    app.setMnIc(cursor.getString(3));
                    app.setMpIc(cursor.getString(4));
                }
            } finally {
                DataHelper.closeQuietly(cursor);
            }
        }
        return app;
    }

    /**
     * Reads every cached App row for the user in provider order. It returns null rather than an
     * empty list when there are none.
     */
    public static ArrayList<DataHelper.GroupApp> queryUserApps(Context context, String userId) {
        ArrayList<DataHelper.GroupApp> apps = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(CacheContract.App.URI,
                    new String[]{"type", "name", "logo", "npIc", "mnIc", "mpIc", "url"},
                    "userId=?", new String[]{userId}, null
            );
            if (DataHelper.getCount(cursor) > 0) {
                apps = new ArrayList<DataHelper.GroupApp>();
                while (cursor.moveToNext()) {
                    DataHelper.GroupApp app = new DataHelper.GroupApp();
                    apps.add(app);
                    app.setType(cursor.getString(0));
                    app.setName(cursor.getString(1));
                    app.setLogo(cursor.getString(2));
                    app.setNpIc(cursor.getString(3));
                    app.setMnIc(cursor.getString(4));
                    app.setMpIc(cursor.getString(5));
                    app.setUrl(cursor.getString(6));
                }
            }
        } finally {
            DataHelper.closeQuietly(cursor);
        }
        return apps;
    }

    /**
     * The group number is the GroupInfo2 groupId string, the same value saveGroupMembers stores as
     * the group's number.
     */
    public static String getGroupNumber(GroupInfo2 groupInfo2) {
        return groupInfo2.getGroupId();
    }

    /**
     * 通知群数据已变化，让监听者刷新数据。
     *
     * @param response 结果
     */
    public static void notifyGroupsChanged(Context context, GroupListResp response) {
        // Sends one notifyChange for each returned group with a non-null id, on G.URI with the id
        // appended; for example, id 42 gives G.URI/42, so observers of that single group refresh.
        List<GroupInfo2> groups = response.getGroups();
        if (groups == null || groups.isEmpty()) {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        Uri uri;
        for (GroupInfo2 group : groups) {
            Long id = group.getId();
            if (id != null) {
                uri = ContentUris.withAppendedId(CacheContract.G.URI, id.longValue());
                cr.notifyChange(uri, null);
            }
        }
    }

    /**
     * All three helpers go through the application context, so registering, unregistering and
     * sending reach the same LocalBroadcastManager instance whichever context the caller holds. A
     * receiver must be unregistered with the same object that was registered.
     */
    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, filter);
    }

    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

}
