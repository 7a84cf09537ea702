/*
 * Sends a list of user records in one request: callers build UserInfo2 entries through their
 * setters and pass the list to setUsers. Neither class has getters, so the values can only be
 * reached by reflection, as Gson does when it writes the object.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public final class UserBatchRequest {

    /**
     * Keeps the caller's list itself, so entries added to it afterwards also become part of this
     * request.
     */
    public final void setUsers(List<UserInfo2> users) {
        this.users = users;
    }

    private List<UserInfo2> users;

    @SuppressWarnings("unused")
    public final static class UserInfo2 {

        /**
         * The Long wrapper accepts null, so setId(null) leaves the id unset.
         */
        public final void setId(Long id) {
            this.id = id;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        private Long id;

        private String name;

        private String avatar;

        private String mobile;

        public final void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public final void setPassword(String password) {
            this.password = password;
        }

        public final void setValidateCode(String validateCode) {
            this.validateCode = validateCode;
        }

        public final void setStatus(String status) {
            this.status = status;
        }

        private String password;

        private String validateCode;

        private String status;

        /** 修改方式 */
        private String mode;

        public final void setMode(String mode) {
            this.mode = mode;
        }
    }

}
