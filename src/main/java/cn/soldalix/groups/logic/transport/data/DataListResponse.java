/*
 * Carries a list of entries from the server, each with a name, a type and a value, and every value
 * is kept as a string whatever its type says.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 服务器返回的 键值 对象
 */
@SuppressWarnings("unused")
public class DataListResponse extends BaseResponse {

    public final Long getTs() {
        return ts;
    }

    private Long ts;

    public final List<KeyValue> getDatas() {
        return datas;
    }

    private List<KeyValue> datas;

    /**
     * Non-static inner class, so building one with new needs an enclosing DataListResponse.
     */
    public final class KeyValue {

        public final String getName() {
            return name;
        }

        private String name;

        public final String getValue() {
            return value;
        }

        private String value;

        public final String getType() {
            return type;
        }

        private String type;
    }
}
