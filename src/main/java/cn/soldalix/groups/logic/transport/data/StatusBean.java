/*
 * Base class that gives subclasses a mutable status string. It is protected, so subclasses can
 * also read and write the field directly.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 状态
 */
@SuppressWarnings("unused")
public class StatusBean {

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
    protected String status;
}
