/*
 * Request payload on top of MessageInfo for fetching group data. It holds DataItem pairs (id,
 * modifyTime), a group type and search fields (fieldName, keyword). Callers set everything through
 * setters, except startTime, which has only a getter.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 获取群组数据协议请求数据
 *
 */
public final class GroupDataRequest extends MessageInfo {

    /**
     * Holds the caller's array by reference. Later changes to that array are visible here.
     */
    private DataItem[] datas;

    private String groupType;

    public final void setDatas(DataItem[] datas) {
        this.datas = datas;
    }

    public final void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    /**
     * Pairs an id with the modifyTime the caller already holds for it. Both fields stay null until
     * set.
     */
    public static final class DataItem {

        private Long id;

        private String modifyTime;

        public final void setId(Long id) {
            this.id = id;
        }

        public final void setModifyTime(String modifyTime) {
            this.modifyTime = modifyTime;
        }
    }

    /** 查询的字段名 */
    private String fieldName;

    /** 关键字 */
    private String keyword;

    /** 开始时间 */
    private String startTime;

    public final void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public final void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * startTime has no setter, so it stays null unless something fills it reflectively.
     */
    public final String getStartTime() {
        return startTime;
    }
}
