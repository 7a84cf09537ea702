/*
 * Describes one app entry read from JSON, with its status inherited from StatusBean. Gson fills
 * the private fields and the final getters return them as they are.
 */
package cn.soldalix.groups.logic.transport.data;

@SuppressWarnings("unused")
public final class AppInfo extends StatusBean {

    public final Long getId() {
        return id;
    }

    public final String getType() {
        return type;
    }

    private Long id;

    public final String getName() {
        return name;
    }

    private String name;

    public final String getModifyTime() {
        return modifyTime;
    }

    private String modifyTime;

    /**
     * The Integer stays null when the JSON has no sort key. Comparing entries by unboxing it, as
     * in a.getSort() - b.getSort(), then throws NullPointerException.
     */
    public final Integer getSort() {
        return sort;
    }

    private Integer sort;

    public final String getLogo() {
        return logo;
    }

    private String logo;

    public final String getPressLogo() {
        return pressLogo;
    }

    private String pressLogo;

    public final String getCardShowLogo() {
        return cardShowLogo;
    }

    private String cardShowLogo;

    public final String getCardShowPressLogo() {
        return cardShowPressLogo;
    }

    private String cardShowPressLogo;

    public final String getUrl() {
        return url;
    }

    private String url;

    private String createTime;

    private String type;
}
