/*
 * Group profile record on top of GroupBase: campus, school, logo, type, timestamps, description,
 * subscription state and extension fields. parse builds one from a JSON string, logs any failure
 * and returns null. toJson writes the instance back out through the same GsonProvider, so both
 * directions share one JSON mapping.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.GsonProvider;

/**
 * 群组信息
 */
public class GroupInfo2 extends GroupBase {

    /**
     * Equal to the literal tag that parse passes to Logger.error.
     */
    private static final String TAG = "GroupInfo";

    /** 校园名称 */
    private String campus;

    /** 年度 */
    private String year;

    /** 学校名称 */
    private String schoolName;

    /** 头像 */
    private String logo;

    private String pinyin;

    /** 群组类型 */
    private String type;

    /** 创建时间 */
    private String createTime;

    /** 最后修改时间 */
    private String modifyTime;

    /** 描述 */
    private String description;

    /**
     * Boxed Integer, so a missing count is null. Unboxing it without a check throws
     * NullPointerException.
     */
    private Integer count;

    /** 标题 */
    private String title;

    private String time;

    /**
     * Boxed Integer with both a setter and a getter. The values it takes are not defined here.
     */
    private Integer isSubscribe;

    /**
     * Returns null when fromJson throws, after logging the exception under the tag "GroupInfo".
     * Otherwise it returns whatever fromJson produced. Callers must handle a null result.
     */
    public static GroupInfo2 parse(String data) {
        GroupInfo2 result = null;
        try {
            result = GsonProvider.getGson().fromJson(data, GroupInfo2.class);
        } catch (Exception e) {
            Logger.error("GroupInfo", "fromJson error", e);
        }
        return result;
    }

    public final void setIsSubscribe(Integer isSubscribe) {
        this.isSubscribe = isSubscribe;
    }

    /**
     * 获取群头像
     * @return 群头像
     */
    public final String getLogo() {
        return logo;
    }

    public final void setLogo(String logo) {
        this.logo = logo;
    }

    public final String getPinyin() {
        return pinyin;
    }

    /**
     * 获取群类型
     * @return 群类型
     */
    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    /**
     * 获取创建时间
     * @return 创建时间
     */
    public final String getCreateTime() {
        return createTime;
    }

    public final String getModifyTime() {
        return modifyTime;
    }

    public final String getDescription() {
        return description;
    }

    public final Integer getCount() {
        return count;
    }

    /**
     * Serializes this whole object, including fields set through the setters after parsing.
     */
    public final String toJson() {
        return GsonProvider.getGson().toJson(this);
    }

    public final String getCampus() {
        return campus;
    }

    public final String getYear() {
        return year;
    }

    public final String getSchoolName() {
        return schoolName;
    }

    public final String getTitle() {
        return title;
    }

    public final String getTime() {
        return time;
    }

    public final Integer getIsSubscribe() {
        return isSubscribe;
    }

    public final void setDescription(String description) {
        this.description = description;
    }


    public final void setCampus(String campus) {
        this.campus = campus;
    }

    /** 联盟id */
    private String unionId;

    /** 背景图 */
    private String background;

    /** 群昵称 */
    private String nickname;

    /** 子类型 */
    private String subType;

    /** 创建者id */
    private String creator;

    /** 创建者名称 */
    private String creatorName;

    /** 扩展属性 */
    private String extension;

    /** 标记，"1" 表示已加入 */
    private String flag;

    /**
     * The extension fields (unionId through flag) have getters only. Their values come only from
     * reflective filling such as parse.
     */
    public final String getUnionId() {
        return unionId;
    }

    public final String getBackground() {
        return background;
    }

    public final String getNickname() {
        return nickname;
    }

    public final String getSubType() {
        return subType;
    }

    public final String getCreator() {
        return creator;
    }

    public final String getCreatorName() {
        return creatorName;
    }

    public final String getExtension() {
        return extension;
    }

    public final String getFlag() {
        return flag;
    }
}
