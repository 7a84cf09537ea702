/*
 * Response of the red-dot query: a server timestamp for the next query, plus items that each name
 * a message by id, group, type, extension type, parent id and level.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 红点（未读提醒）查询的响应：/rest/message/query/redot.json
 */
public class RedDotResponse extends BaseResponse {

    /** 服务器时间戳，下次查询从这里开始 */
    private Long timestamp;

    /**
     * Never assigned in this class, so it stays null unless the parser fills it; check it before
     * iterating.
     */
    private List<Item> items;

    public final Long getTimestamp() {
        return timestamp;
    }

    public final List<Item> getItems() {
        return items;
    }

    /**
     * 一条未读提醒：对应本地 Unread 表的一行
     */
    public static final class Item {

        /** 消息id */
        private Long msgId;

        /** 群号 */
        private String groupId;

        /** 消息类型 */
        private String type;

        /** 扩展类型 */
        private String extensionType;

        /** 父消息id */
        private Long parentId;

        /** 等级 */
        private String level;

        /**
         * msgId and parentId are boxed Longs and may be null, and unboxing them without a check
         * throws NullPointerException.
         */
        public final Long getMsgId() {
            return msgId;
        }

        public final String getGroupId() {
            return groupId;
        }

        public final String getType() {
            return type;
        }

        public final String getExtensionType() {
            return extensionType;
        }

        public final Long getParentId() {
            return parentId;
        }

        public final String getLevel() {
            return level;
        }
    }
}
