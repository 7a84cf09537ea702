/*
 * Models a time setting attached to a message: the set time, type, title, repeat mode, extra
 * content and description, along with its ids and timestamps, all mapped from JSON.
 */
package cn.soldalix.groups.logic.transport.data;

public final class MessageTime extends StatusBean {

    private Long id;

    /** 设置的时间 */
    private String setTime;

    /** 类型 */
    private String type;

    /** 时间标题 */
    private String title;

    private Long msgId;

    /** 创建时间 */
    private String createTime;

    /** 修改时间 */
    private String modifyTime;

    public final Long getId() {
        return id;
    }

    public final Long getMsgId() {
        return msgId;
    }
    public final void setType(String type) {
        this.type = type;
    }

    public final String getType() {
        return type;
    }
    /**
     * setTime is a String, and nothing here parses it or checks its format.
     */
    public final void setSetTime(String setTime) {
        this.setTime = setTime;
    }

    public final String getSetTime() {
        return setTime;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
    public final String getTitle() {
        return title;
    }

    public final String getCreateTime() {
        return createTime;
    }
    public final String getModifyTime() {
        return modifyTime;
    }

    /** 重复方式 */
    private String repeat;

    /** 扩展内容 */
    private String extra;

    /**
     * repeat and extra have getters only, so they come from JSON. description has a setter only,
     * so it is written out but never read back here.
     */
    public final String getRepeat() {
        return repeat;
    }

    public final String getExtra() {
        return extra;
    }

    /** 说明 */
    private String description;

    public final void setDescription(String description) {
        this.description = description;
    }
}
