/*
 * Holds one address entry as plain fields: name, status, start and end time, address id, message
 * id and its own id. A reflective JSON mapper fills and reads these fields, and the same type
 * appears in MessageInfo.addressDates and in AddressRequest.
 */
package cn.soldalix.groups.logic.transport.data;

public final class AddressDate {

    private String address;

    /** 名称 */
    private String name;

    /** 状态 */
    private String status;

    /** 开始时间 */
    private String startTime;

    /** 结束时间 */
    private String endTime;

    /** 地址id */
    private Long addressId;

    /**
     * msgId and id, like name and status, have getters but no setters, so only a JSON read fills
     * them.
     */
    private Long msgId;

    private Long id;

    public final Long getId() {
        return id;
    }

    public final void setAddressId(Long addressId) {
        this.addressId = addressId;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final Long getMsgId() {
        return msgId;
    }

    /**
     * Start and end times are raw strings, and nothing here parses them or checks that the start
     * comes before the end.
     */
    public final void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public final String getAddress() {
        return address;
    }

    public final void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public final Long getAddressId() {
        return addressId;
    }

    public final String getStartTime() {
        return startTime;
    }

    public final String getEndTime() {
        return endTime;
    }

    public final String getStatus() {
        return status;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
