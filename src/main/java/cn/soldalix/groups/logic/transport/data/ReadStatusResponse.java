/*
 * Splits the users of a message into two lists, readed and root. Each list holds ReadUser entries
 * with an id, name and avatar, plus readed and joined values kept as strings. Both getters return
 * the parsed ArrayLists themselves, so a caller's changes modify this response.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;

/**
 * 已读/未读响应
 */
@SuppressWarnings("unused")
public class ReadStatusResponse extends BaseResponse {

    public final ArrayList<ReadUser> getReaded() {
        return readed;
    }

    public final ArrayList<ReadUser> getRoot() {
        return root;
    }

    public final class ReadUser {

        public final Long getUserId() {
            return userId;
        }

        private Long userId;

        private Long msgId;

        public final String getName() {
            return name;
        }

        private String name;

        public final String getAvatar() {
            return avatar;
        }

        private String avatar;

        /**
         * A string, so checking read status means comparing strings, not testing a boolean.
         */
        public final String getReaded() {
            return readed;
        }

        private String readed;

        private String createTime;

        public final String getJoined() {
            return joined;
        }

        private String joined;

        private Long id;
    }

    private ArrayList<ReadUser> readed;

    private ArrayList<ReadUser> root;
    private Long ts;
}
