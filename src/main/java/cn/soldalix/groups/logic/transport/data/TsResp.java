/*
 * Response that holds only a timestamp ts. It also defines two request bodies: SyncRequest with a
 * group id, type and user id, and MidRequest with a group number, message id and user id.
 */
package cn.soldalix.groups.logic.transport.data;

public class TsResp extends BaseResponse {

    /** 时间戳 */
    private Long ts;

    /**
     * ts is a Long, so it is null when absent, and unboxing it to long then throws
     * NullPointerException.
     */
    public final Long getTs() {
        return ts;
    }

    /**
     * Has setters only and no getter, so its fields can be read back only by reflection, as a JSON
     * serializer does, and the same holds for MidRequest.
     */
    public static final class SyncRequest {

        private String groupId;

        private String type;

        private String userId;

        /**
         * @param groupId
         *            the groupId to set
         */
        public final void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        /**
         * @param type
         *            the type to set
         */
        public final void setType(String type) {
            this.type = type;
        }

        /**
         * @param userId the userId to set
         */
        public final void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * 按消息 id 查询的请求体
     */
    public static final class MidRequest {

        private String groupNumber;

        private String msgId;

        private String userId;

        public final void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public final void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }
    }
}
