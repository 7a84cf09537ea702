/*
 * Models a location attached to a message: place name, longitude, latitude, position type, message
 * id and creation time, all mapped from JSON.
 */
package cn.soldalix.groups.logic.transport.data;

public final class MessagePosition extends StatusBean {
    
    private static final String TAG = "Position";

    private Long id;

    /** 消息id */
    private String msgId;

    /** 创建时间 */
    private String createTime;

    /** 位置名称 */
    private String name;

    /** 经度 */
    private String longitude;

    /** 纬度 */
    private String latitude;

    /** 位置类型 */
    private String positionType;

    public final Long getId() {
        return id;
    }

    /**
     * msgId is a String here, though MessageMedia and MessageTime keep msgId as a Long.
     */
    public final String getMsgId() {
        return msgId;
    }

    public final void setName(String name) {
        this.name = name;
    }
    public final String getName() {
        return name;
    }

    /**
     * Coordinates are Strings, so turning them into numbers needs parsing. Double.parseDouble, for
     * example, throws on null or non-numeric text.
     */
    public final void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public final String getLongitude() {
        return longitude;
    }

    public final void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public final String getLatitude() {
        return latitude;
    }
    public final void setPositionType(String positionType) {
        this.positionType = positionType;
    }

    public final String getPositionType() {
        return positionType;
    }

    public final String getCreateTime() {
        return createTime;
    }
}
