/*
 * Holds one metadata entry owned by a user: a key and object pair, plus type, extension, name,
 * sort order and timestamps. parse and toJson convert it through the shared Gson instance, and
 * GroupMember and GroupListResp carry lists of it.
 */
package cn.soldalix.groups.logic.transport.data;

public class MetaData extends StatusBean {

    /** kv对id */
    private Long id;

    /** 用户id */
    private Long userId;

    /** 键 */
    private String key;

    /** 对象 */
    private String obj;

    /** 元数据类型 */
    private String metaType;

    /** 扩展 */
    private String extension;

    /** 创建时间 */
    private String createTime;

    /** 修改时间 */
    private String modifyTime;

    /**
     * Swallows every exception without logging, unlike the other parsers here, so a null return
     * leaves no trace of why parsing failed.
     */
    public static MetaData parse(String json) {
        MetaData info = null;
        try {
            info = cn.soldalix.groups.util.GsonProvider.getGson().fromJson(json,
                    MetaData.class);
        } catch (Exception ignore) {
        }
        return info;
    }

    public final Long getId() {
        return id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final Long getUserId() {
        return userId;
    }

    public final void setUserId(Long userId) {
        this.userId = userId;
    }

    public final void setObj(String obj) {
        this.obj = obj;
    }

    /**
     * key has a getter but no setter, unlike obj, so a MetaData built in code carries a null key
     * unless it came from JSON.
     */
    public final String getKey() {
        return key;
    }

    public final void setMetaType(String metaType) {
        this.metaType = metaType;
    }

    public final String getObj() {
        return obj;
    }

    public final void setExtension(String extension) {
        this.extension = extension;
    }

    public final String getMetaType() {
        return metaType;
    }

    public final String getCreateTime() {
        return createTime;
    }

    public final String getModifyTime() {
        return modifyTime;
    }

    public final String getExtension() {
        return extension;
    }

    public final String toJson() {
        return cn.soldalix.groups.util.GsonProvider.getGson().toJson(this);
    }


    /** 名称 */
    private String name;

    /** 排序 */
    private Integer sort;

    public final String getName() {
        return name;
    }

    /**
     * sort is an Integer sort order, null when absent.
     */
    public final Integer getSort() {
        return sort;
    }
}
