/*
 * Read-only group category record on top of StatusBean. It has getters but no setters or
 * constructors, so its fields can only be filled reflectively, for example by JSON
 * deserialization.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 群分类的数据
 */
public final class GroupCategory extends StatusBean {
    private Long id;
    private String groupId;
    private String type;
    private String name;
    private String logo;
    private String createTime;
    private String modifyTime;
    /**
     * Boxed Integer, so a missing displayMode is null. By contrast, sort is a primitive int and
     * reads as 0 when missing.
     */
    private Integer displayMode;
    private int sort;
    /**
     * Kept as a raw String. This class does not interpret it.
     */
    private String hideClient;
    /**
     * Four image references: normal and pressed logos, plus normal and pressed logos for card
     * display.
     */
    private String pressLogo;
    private String cardShowLogo;
    private String cardShowPressLogo;

    /**
     * 获取分类ID
     *
     * @return 分类ID
     */
    public final Long getId() {
        return id;
    }

    /**
     * 获取群组ID
     *
     * @return 群组ID
     */
    public final String getGroupId() {
        return groupId;
    }

    public final String getType() {
        return type;
    }

    public final String getName() {
        return name;
    }

    public final String getLogo() {
        return logo;
    }

    public final String getCreateTime() {
        return createTime;
    }

    public final String getModifyTime() {
        return modifyTime;
    }

    public final Integer getDisplayMode() {
        return displayMode;
    }

    public final int getSort() {
        return sort;
    }

    public final String getHideClient() {
        return hideClient;
    }

    public final String getPressLogo() {
        return pressLogo;
    }

    public final String getCardShowLogo() {
        return cardShowLogo;
    }

    public final String getCardShowPressLogo() {
        return cardShowPressLogo;
    }
}
