/*
 * Builds a complaint about a message for the server. Callers fill the fields through the setters,
 * and toJson renders them with the shared Gson. There are no getters, so from outside the object
 * can only be written.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.util.GsonProvider;

/**
 * 投诉请求对象
 */
@SuppressWarnings("unused")
public final class ComplaintRequest {

    /**
     * If Gson fails it prints the stack trace and returns null, so callers must handle a null
     * body.
     */
    public final String toJson() {
        String json = null;
        try {
            json = GsonProvider.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public final void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public final void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public final void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public final void setComplainType(String complainType) {
        this.complainType = complainType;
    }

    public final void setComplainReason(String complainReason) {
        this.complainReason = complainReason;
    }

    public final void setRefId(String refId) {
        this.refId = refId;
    }

    private String fromUserId;

    private String refId;

    private String msgId;

    private String msgType;

    private String complainType;

    private String complainReason;
}
