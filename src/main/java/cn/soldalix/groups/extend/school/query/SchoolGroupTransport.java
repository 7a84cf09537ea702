/*
 * Sends school, class and member requests to the server and, for some of them, turns replies into
 * local group updates, broadcasts and cached member lists. Each request method sets a type code on
 * a ResponseHeader, sometimes with an extra such as the user id or a params object, and queues a
 * GsonRequest on the shared request queue. Methods that wrap the listener in a ResponseDispatcher
 * with this object pair with onResponse, which switches on the same type code; queryClasses,
 * queryCampusGroups and searchKeywords pass the caller's listener directly. Group saves in
 * onResponse run under one static lock shared by every instance.
 */
package cn.soldalix.groups.extend.school.query;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo;
import cn.soldalix.groups.extend.school.model.SchoolList;
import cn.soldalix.groups.logic.ContextHolder;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class SchoolGroupTransport extends ContextHolder implements TransportResponse.ResponseListener {

    /**
     * Static, so saveGroupInfos calls made from any instance of this class run one at a time.
     */
    private static final ReentrantLock sLock = new ReentrantLock();

    /**
     * 查询班级
     * @param schoolId 学校Id
     * @param schoolType 学校类型
     * @param campusId 校区id
     * @param year 年份
     * @param listener 回调接口
     */
    public final RequestHandle queryClasses(String schoolId, String schoolType, String campusId, String year, TransportResponse.ResponseListener listener) {
        // Only the school id is always set; campus, school type and year stay unset when blank, so
        // the serialized item carries just the values given.
        SchoolClassInfo.SchoolInfo schoolInfo = new SchoolClassInfo.SchoolInfo();
        schoolInfo.setSchoolId(schoolId);
        if (!StringUtils.isBlank(campusId)) {
            schoolInfo.setCampusId(campusId);
        }
        if (!StringUtils.isBlank(schoolType)) {
            schoolInfo.setSchoolType(schoolType);
        }
        if (!StringUtils.isBlank(year)) {
            schoolInfo.setYear(year);
        }
        // The request body is a JSON array holding this single item.
        ArrayList<SchoolClassInfo.SchoolInfo> listItems = new ArrayList<SchoolClassInfo.SchoolInfo>();
        listItems.add(schoolInfo);

        ResponseHeader header = new ResponseHeader();
        header.setType(2051);
        // Method code 1 with a JSON body; the listener is passed straight through, and onResponse
        // has no case for type 2051.
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/group/queryClass.json"), GsonProvider.getGson().toJson(listItems), header,
                listener, GroupListResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 添加班级
     *
     * @param classes 详细信息
     * @param userId 用户Id
     * @param listener 回调接口
     */
    public final RequestHandle addGroupClass(ArrayList<SchoolClassInfo.UserInfo2> classes, String userId, TransportResponse.ResponseListener listener) {
        // Same as addClass with 2049, the type onResponse treats as adding a class: on success it
        // broadcasts ADD_GROUP and saves the returned groups.
        return addClass(2049, classes, userId, listener);
    }

    /**
     * 申请加入班级
     *
     * @param classes 详细信息
     * @param userId 用户Id
     * @param listener 回调接口
     */
    public final RequestHandle applyJoinClass(ArrayList<SchoolClassInfo.UserInfo2> classes, String userId, TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(2053);
        // The user id rides in the header extra; onResponse casts it back to String when saving
        // groups.
        requestHeader.setExtra(userId);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/group/apply/joinClass.json"), GsonProvider.getGson().toJson(classes), requestHeader,
                new ResponseDispatcher(this, listener), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 添加班级
     *
     * @param requestCode 请求代码
     * @param classes 详细信息
     * @param userId 用户Id
     * @param listener 回调接口
     */
    public final RequestHandle addClass(int requestCode, ArrayList<SchoolClassInfo.UserInfo2> classes, String userId, TransportResponse.ResponseListener listener) {
        // requestCode becomes the header type, so onResponse only acts on the reply when the code
        // is one of its switch cases, such as 2049; other codes are ignored there.
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(requestCode);
        requestHeader.setExtra(userId);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/group/addClass.json"), GsonProvider.getGson().toJson(classes), requestHeader,
                new ResponseDispatcher(this, listener), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 修改用户信息
     *
     * @param classes 详细信息
     * @param roleType 角色类型
     * @param userId  用户Id
     * @param listener 回调接口
     */
    public final RequestHandle modifyUser(ArrayList<SchoolClassInfo.UserInfo2> classes, String roleType, String userId, TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(2055);
        // For 2055 the extra is a ModifyUserParams, not a plain user id, because onResponse also
        // needs the role type to work out the teacher flag.
        ModifyUserParams params = new ModifyUserParams();
        params.setRoleType(roleType);
        params.setUserId(userId);
        requestHeader.setExtra(params);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/group/modify/user.json"), GsonProvider.getGson().toJson(classes), requestHeader,
                new ResponseDispatcher(this, listener), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 修改用户请求的参数
     */
    public final class ModifyUserParams {
        private String roleType;
        private String userId;

        public final String getRoleType() {
            return roleType;
        }

        public final void setRoleType(String roleType) {
            this.roleType = roleType;
        }

        public final String getUserId() {
            return userId;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * Formats three values as a-b-c, e.g. ("u1","c7","2") gives "u1-c7-2"; a null part appears as
     * the text null. onResponse builds the student cache key with it.
     */
    public static String joinWithDash(String a, String b, String c) {
        return String.format("%1$s-%2$s-%3$s", a, b, c);
    }

    /**
     * 创建一个关系更新请求
     *
     * @param classInfo 班级信息列表
     * @param userId 用户Id
     * @param listener 回调接口
     */
    public final void updateRelation(ArrayList<SchoolClassInfo.UserInfo2> classInfo, String userId, TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(2057);
        requestHeader.setExtra(userId);
        // The list is sent wrapped in a RelationList. No handle is returned, and onResponse has no
        // case for 2057.
        SchoolClassInfo.RelationList relationList = new SchoolClassInfo.RelationList();
        relationList.setRelations(classInfo);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/group/relation.json"), GsonProvider.getGson().toJson(relationList), requestHeader,
                new ResponseDispatcher(this, listener), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * 查询用户
     *
     * @param userId 用户Id
     * @param tag  路径的第一部分
     * @param rType 路径的第二部分
     * @param listener 回调接口
     */
    public final RequestHandle queryUsers(String userId, String tag, String rType, TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(2056);
        requestHeader.setExtra(userId);
        // tag and rType fill the two path segments: "t" and "r" give
        // /rest/group/query/user/t/r.json. onResponse saves the returned groups but sends no
        // broadcast for this type.
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/group/query/user/%1$s/%2$s.json", tag, rType), null, requestHeader,
                new ResponseDispatcher(this, listener), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 查询用户的所有学校
     *
     * @param listener 回调接口
     */
    public final RequestHandle queryAllSchools(TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        // Neither a body nor an extra is set, and onResponse has no case for 2058.
        requestHeader.setType(2058);
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.getServerUrl("/rest/school/query/user/allschool.json"), null, requestHeader,
                new ResponseDispatcher(this, listener), SchoolList.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 查询学生的请求
     * @param classId 班级Id
     * @param type 类型
     * @param ts 数据版本
     * @param userId 用户Id
     * @param listener 回调接口
     */
    public final RequestHandle queryStudent(String classId, String type, long ts, String userId, TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(2054);
        // The ClassMember keeps class id, type and user id for onResponse's cache key; only
        // classId, type and ts go into the URL.
        SchoolList.ClassMember classMember = new SchoolList.ClassMember();
        classMember.setClassId(classId);
        classMember.setType(type);
        classMember.setUserId(userId);
        requestHeader.setExtra(classMember);
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/group/query/student/%1$s/%2$s.json?ts=%3$d", classId, type, Long.valueOf(ts)), null, requestHeader,
                new ResponseDispatcher(this, listener), GroupListResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 查询校区
     *
     * @param campusId  校区Id
     * @param listener  回调接口
     */
    public final RequestHandle queryCampusGroups(String campusId, TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(2052);
        // The campus id is kept as extra, but the listener is not wrapped, and onResponse has no
        // case for 2052.
        requestHeader.setExtra(campusId);
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/group/query/campus/%1$s.json", campusId), null, requestHeader,
                listener, GroupListResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 按关键字查询学校
     *
     * @param keywords 关键字
     * @param areaId   区域Id
     * @param ts       数据版本
     * @param listener 回调接口
     */
    public final RequestHandle searchKeywords(String keywords, Long areaId, long ts, TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(2050);

        // The keywords are sent as the school name, together with the area id, inside a SchoolList
        // body.
        SchoolList.School school = new SchoolList.School();
        school.setName(keywords);
        school.setAreaId(areaId);
        SchoolList schoolList = new SchoolList();
        schoolList.setSchool(school);

        // The same two values are also kept in the header extra as a SchoolArea.
        SchoolClassInfo.SchoolArea schoolArea = new SchoolClassInfo.SchoolArea();
        schoolArea.setAreaId(areaId);
        schoolArea.setSchoolName(keywords);
        requestHeader.setExtra(schoolArea);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.formatUrl("/rest/school/query/keywords.json?ts=%1$d", Long.valueOf(ts)), schoolList.toJson(), requestHeader,
                listener, SchoolList.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 添加对应的学校
     *
     * @param name        名字
     * @param areaId      地区Id
     * @param schoolType  学校类型
     * @param listener    回调接口
     */
    public final RequestHandle addSchool(String name, Long areaId, String schoolType, TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(2048);
        SchoolList.School school = new SchoolList.School();
        school.setName(name);
        school.setAreaId(areaId);
        school.setSchoolType(schoolType);
        // Every school added through this method is sent with openType "2".
        school.setOpenType("2");
        SchoolList schoolList = new SchoolList();
        schoolList.setSchool(school);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/school/addSchool.json"), schoolList.toJson(), requestHeader,
                new ResponseDispatcher(this, listener), SchoolList.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 构造函数
     *
     * @param context  上下文
     */
    public SchoolGroupTransport(Context context) {
        super(context);
    }

    @Override
    public final void onResponse(TransportResponse response) {
        final ResponseHeader header = response.getHeader();
        int type = header.getType();
        switch (type) {
            case 2049: //添加班级
            case 2053: //申请加入班级
            case 2055: //修改用户信息
            case 2056: //查询用户
            case 2059:
            	// For these types the reply holds groups to save locally; a null reply or a code
            	// other than 1 skips everything below.
            	GroupListResp groupInfoList = (GroupListResp) response.getData();
                if (groupInfoList != null && groupInfoList.getCode() == 1) {
                    Intent intent = null;
                    // Adding or applying to join a class broadcasts ADD_GROUP on each success;
                    // group_id is added only when the first returned group has status "1" and a
                    // non-null id, turned into a String.
                    if (type == 2049 || type == 2053) {
                        // 取返回的第一个组
                        List<GroupInfo2> groups = groupInfoList.getGroups();
                        intent = new Intent("cn.jalrovo.gz.yuyan.action.ADD_GROUP");
                        if (groups != null && !groups.isEmpty()) {
                            GroupInfo2 group = groups.get(0);
                            if ("1".equals(group.getStatus()) && group.getId() != null) {
                                intent.putExtra("group_id", String.valueOf(group.getId()));
                            }
                        }
                    }
                    // Editing user info broadcasts EDIT_PERSON_INFO with no extras; types 2056 and
                    // 2059 leave intent null and send nothing.
                    if (type == 2055) {
                        intent = new Intent("cn.jalrovo.gz.yuyan.action.EDIT_PERSON_INFO");
                    }
                    // The local broadcast is sent before the groups are saved below.
                    if (intent != null) {
                        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(intent);
                    }

                    String userIds = null;
                    String roleType = null;
                    // Only 2055 carries ModifyUserParams; the other types here carry the user id
                    // itself as extra, so roleType stays null for them.
                    if (type == 2055) {
                        ModifyUserParams params = (ModifyUserParams) header.getExtra();
                        userIds = params.getUserId();
                        roleType = params.getRoleType();
                    } else {
                        userIds = (String) header.getExtra();
                    }
                    // teacherFlag is 1 only when roleType is "16", which can only come from a
                    // modifyUser call; every other reply saves with 0.
                    int teacherFlag = "16".equals(roleType) ? 1 : 0;
                    boolean modify = false;
                    try {
                        // Taking the static lock keeps saves from overlapping across instances;
                        // unlock sits in finally so an exception from the save still releases it.
                        sLock.lock();
                        modify = GroupManager.saveGroupInfos(getContext(), groupInfoList, userIds, false, teacherFlag);
                    } finally {
                        sLock.unlock();
                    }
                    // Change listeners are told only when saveGroupInfos reports that something
                    // was modified.
                    if (modify) {
                        GroupManager.notifyGroupsChanged(getContext(), groupInfoList);
                    }
                }
                break;
            case 2054: //查询学生
                // The student query caches the returned relations; a missing or empty relation
                // list leaves the cache as it was.
                groupInfoList = (GroupListResp) response.getData();
                if (groupInfoList != null && groupInfoList.getCode() == 1) {
                    List<GroupMember> groupMemberList = groupInfoList.getRelations();
                    if (groupMemberList != null && !groupMemberList.isEmpty()) {
                        SchoolList.ClassMember classMember = (SchoolList.ClassMember) header.getExtra();
                        // The variable classId receives getType(), while the class id itself is
                        // read separately for the middle segment: user "u1", class "c7", type "2"
                        // gives the key "u1-c7-2".
                        String classId = classMember.getType();
                        String userid = classMember.getUserId();
                        String key = joinWithDash(userid,classMember.getClassId(),classId);
                        // The whole response is stored as a JSON string in that user's cache area.
                        Utility.saveJsonCache(getContext(), userid, key,groupInfoList.toJson());
                    }
                }
                break;
        }
    }
}
