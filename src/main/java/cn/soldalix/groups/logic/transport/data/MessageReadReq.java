/*
 * Request body that marks a message as read for a user, built through setters. readed is a String
 * here, though MessageInfo keeps the read flag as an Integer.
 */
package cn.soldalix.groups.logic.transport.data;

public final class MessageReadReq {

    private String msgId;

    private String userId;

    private String readed;
    
    private String[] msgIds;

    public final void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setReaded(String readed) {
        this.readed = readed;
    }

}
