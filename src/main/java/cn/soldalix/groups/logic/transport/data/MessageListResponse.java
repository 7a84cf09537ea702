/*
 * Lists the group ids of conversations from the server, each wrapped in a MessageGroupRef.
 * getMessages is null when the JSON has no messages key.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 会话列表响应对象
 */
@SuppressWarnings("unused")
public class MessageListResponse extends BaseResponse {

    public final List<MessageGroupRef> getMessages() {
        return messages;
    }

    public final Long getTs() {
        return ts;
    }

    public final class MessageGroupRef {
        public final String getGroupId() {
            return groupId;
        }

        private String groupId;
    }

    private List<MessageGroupRef> messages;

    private Long ts;
}
