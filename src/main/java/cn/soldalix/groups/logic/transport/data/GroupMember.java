/*
 * Models the relation between a user and a group. It carries the user's profile fields, a
 * group-specific nickname, remark, group name and sort order, and a list of MetaData entries.
 * fromJson and toJson convert it through the shared Gson instance, and fromJson prints and
 * swallows any exception and returns null. Lists of it appear in GroupListResp.relations and
 * RelationData.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class GroupMember extends StatusBean {

    /** 关系id */
    private Long id;

    /** 群组id */
    private String groupId;

    /** 用户id */
    private String userId;

    /** 用户名 */
    private String name;

    /** 用户头像 */
    private String avatar;

    /** 用户名拼音 */
    private String pinyin;

    /** 学生学号 */
    private String studentNo;

    /** 科目 */
    private String subject;

    /** 类型 */
    private String type;

    /** 创建时间 */
    private String createTime;

    /** 修改时间 */
    private String modifyTime;

    /** 用户类型 */
    private String userType;

    private String mobile;

    /** 生日 */
    private String birthDay;

    /**
     * Only getParentId reads this field and nothing in the class sets it, so its value comes only
     * from JSON.
     */
    private String parentId;

    /**
     * setMetaDatas stores the caller's list reference, so later changes to that list show through
     * here.
     */
    private List<MetaData> metaDatas;

    /**
     * A null result means parsing threw. The stack trace goes to standard error, not to the Logger
     * that GroupListResp uses.
     */
    public static GroupMember fromJson(String json) {
        GroupMember obj = null;
        try {
            obj = cn.soldalix.groups.util.GsonProvider.getGson().fromJson(json, GroupMember.class);
        } catch (Exception e) {
            obj = null;
            e.printStackTrace();
        }
        return obj;
    }
    /**
     * userId is a String here, while MessageInfo and MessagePraise hold userId as a Long, so
     * comparing them across classes needs a conversion.
     */
    public final String getUserId() {
        return userId;
    }
    public final void setId(Long id) {
        this.id = id;
    }
    public final void setMetaDatas(List<MetaData> metaData) {
        this.metaDatas = metaData;
    }
    public final String getGroupId() {
        return groupId;
    }
    public final void setUserId(String userId) {
        this.userId = userId;
    }
    public final String getName() {
        return name;
    }
    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    public final String getAvatar() {
        return avatar;
    }
    public final void setName(String name) {
        this.name = name;
    }
    public final Long getId() {
        return id;
    }
    public final void setAvatar(String avatar) {
        this.avatar = avatar;
    }
    public final String getType() {
        return type;
    }
    public final void setType(String type) {
        this.type = type;
    }
    public final String getCreateTime() {
        return createTime;
    }
    public final void setUserType(String userType) {
        this.userType = userType;
    }
    public final String getModifyTime() {
        return modifyTime;
    }
    public final void setMobile(String mobile) {
        this.mobile = mobile;
    }
    public final String getUserType() {
        return userType;
    }
    public final void setSubject(String subject) {
        this.subject = subject;
    }
    public final String getBirthDay() {
        return birthDay;
    }
    public final String getParentId() {
        return parentId;
    }
    public final List<MetaData> getMetaDatas() {
        return metaDatas;
    }
    public final String getMobile() {
        return mobile;
    }

    public final String getSubject() {
        return subject;
    }
    public final String getPinyin() {
        return pinyin;
    }

    public final String getStudentNo() {
        return studentNo;
    }
    /**
     * Has no exception handling, unlike fromJson, so any Gson failure propagates to the caller.
     */
    public final String toJson() {
        return cn.soldalix.groups.util.GsonProvider.getGson().toJson(this);
    }

    /** 群昵称 */
    private String nickname;

    /** 备注 */
    private String remark;

    /** 群组名称 */
    private String groupName;

    /** 排序 */
    private Integer sort;

    public final String getNickname() {
        return nickname;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final String getRemark() {
        return remark;
    }

    public final String getGroupName() {
        return groupName;
    }

    /**
     * sort is an Integer, so it is null when unset, and sorting on it must handle null before
     * unboxing.
     */
    public final Integer getSort() {
        return sort;
    }
}
