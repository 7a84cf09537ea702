/*
 * Message response with a list in messages and a single entry in message; any key the JSON lacks
 * stays null.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class MessageResp extends BaseResponse {

    /** 消息列表数据 */
    private List<MessageInfo> messages;

    /** 消息 */
    private MessageInfo message;

    public final List<MessageInfo> getMessages() {
        return messages;
    }

    public final MessageInfo getMessage() {
        return message;
    }
}
