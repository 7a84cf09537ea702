/*
 * Parses the login response, where the server's user data lives in the private nested UserData.
 * UserResp exposes that data through delegating getters: the id, token, profile, account type and
 * status, and the channel, file and business server entries. Only getTokenId, getId and
 * getAccountStatus guard against a missing userData, and the other getters dereference it
 * directly. The nested UserList, UserChildren, UserTimeInfo and ServerInfo types model user lists,
 * profiles with children, timestamped profiles and server endpoints.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 登录用户信息
 */
public class UserResp extends BaseResponse {

    /**
     * 当前登录的用户信息
     */
    private UserData userData;

    /**
     * 获取TokenId
     *
     * @return tokenId，如果NULL返回""
     */
    public final String getTokenId() {
        // When userData is absent this returns an empty string, while getId returns null, so the
        // two need different checks.
        return userData != null ? userData.getTokenId() : "";
    }

    /**
     * 获取当前的登录用户ID
     *
     * @return 当前的登录用户ID，如果NULL返回NULL
     */
    public final String getId() {
        return userData != null ? userData.getId() : null;
    }

    /**
     * 获取当前的登录用户信息
     *
     * @return 当前的登录用户信息
     */
    public final UserChildren getUserInfo() {
        // Has no null guard, so it throws NullPointerException if the response had no userData;
        // call it only after getId has returned a non-null value.
        return userData.getUserInfo();
    }

    /**
     * 获取服务器下发的频道服务器信息
     *
     * @return 频道服务器信息
     */
    public final ServerInfo getChannelServer() {
        // Has the same precondition as getUserInfo. The returned ServerInfo can still be null when
        // that server was not sent.
        return userData.getChannelServer();
    }

    /**
     * 获取服务器下发的文件服务器信息
     *
     * @return 文件服务器信息
     */
    public final ServerInfo getFileServer() {
        return userData.getFileServer();
    }

    /**
     * 获取服务器下发的业务服务器信息
     *
     * @return 业务服务器信息
     */
    public final ServerInfo getBusinessServer() {
        return userData.getBusinessServer();
    }

    public final int getAccountType() {
        // Like getUserInfo, this needs userData to be present. accountType is an int, so a missing
        // key reads as 0 and cannot be told from a real 0.
        return userData.getAccountType();
    }

    public final String getAccountStatus() {
        return userData != null ? userData.getAccountStatus() : null;
    }

    /**
     * Outgoing list of users, filled through setUsers, with no getter.
     */
    public static final class UserList {

        /**
         * 用户列表
         */
        private List<UserResp.UserChildren> users;

        public final void setUsers(List<UserResp.UserChildren> users) {
            this.users = users;
        }
    }

    /**
     * A UserProfile that also lists the user's children, each one a UserTimeInfo. getChildren
     * returns null when the JSON has no children list.
     */
    public static final class UserChildren extends UserProfile {

        /**
         * 用户的子女列表
         */
        private List<UserTimeInfo> children;

        /**
         * 获取用户的子女列表
         *
         * @return 用户的子女列表
         */
        public final List<UserTimeInfo> getChildren() {
            return children;
        }
    }

    public static final class UserTimeInfo extends UserProfile {
        /**
         * 创建时间
         */
        private String createTime;

        /**
         * 修改的时间
         */
        private String modifyTime;

        public final String getCreateTime() {
            return createTime;
        }
        public final String getModifyTime() {
            return modifyTime;
        }
    }

    /**
     * One server endpoint from the login response, split into a protocol string and a uri string
     * that this class never joins.
     */
    public static final class ServerInfo extends StatusBean {
        /**
         * 协议
         */
        private String protocol;

        /**
         * URI
         */
        private String uri;

        /**
         * 服务器类型
         */
        private int type;

        /**
         * 获取服务器的协议
         * @return 服务器的协议
         */
        public final String getProtocol() {
            return protocol;
        }

        /**
         * 获取服务器的URI
         * @return 服务器的URI
         */
        public final String getUri() {
            return uri;
        }
    }

    /**
     * Only UserResp's delegating getters expose this private class. Gson fills private nested
     * classes by reflection, so the private modifier does not stop parsing.
     */
    private static final class UserData {
        /**
         * 当前登录的用户Id
         */
        private String id;

        /**
         * TokenId
         */
        private String tokenId;

        /**
         * 当前登录的用户信息
         */
        private UserChildren userInfo;

        /**
         * 服务器下发的频道服务器信息
         */
        private ServerInfo channelServer;

        /**
         * 服务器下发的文件服务器信息
         */
        private ServerInfo fileServer;

        /**
         * 服务器下发的业务服务器信息
         */
        private ServerInfo businessServer;

        /**
         * 当前用户所属的组ID
         */
        private String groupId;

        /**
         * 账户类型
         */
        private int accountType;

        /**
         * 账户状态
         */
        private String accountStatus;

        public final String getTokenId() {
            return this.tokenId;
        }

        public final UserChildren getUserInfo() {
            return this.userInfo;
        }

        public final ServerInfo getChannelServer() {
            return this.channelServer;
        }

        public final ServerInfo getFileServer() {
            return this.fileServer;
        }

        public final ServerInfo getBusinessServer() {
            return this.businessServer;
        }

        public final String getId() {
            return this.id;
        }

        public final int getAccountType() {
            return this.accountType;
        }

        public final String getAccountStatus() {
            return this.accountStatus;
        }
    }
}
