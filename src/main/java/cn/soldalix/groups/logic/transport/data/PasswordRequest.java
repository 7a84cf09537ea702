/*
 * Puts the mobile, old password and new password inside a nested validate object, so when
 * serialized the three values sit under validate, not at the top level. PasswordInfo is a
 * non-static inner class, so creating one needs request.new PasswordInfo().
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 修改密码请求对象
 */
@SuppressWarnings("unused")
public final class PasswordRequest {

    public final void setValidate(PasswordInfo validate) {
        this.validate = validate;
    }

    private PasswordInfo validate;

    public final class PasswordInfo {

        public final void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public final void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public final void setNewPwd(String newPwd) {
            this.newPwd = newPwd;
        }

        private String mobile;
        private String pwd;
        private String newPwd;
    }
}
