/*
 * Request wrapper around one ValidateData that carries the verification code, mobile number and
 * password fields. All of them are set through setters only.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 验证码校验请求
 */
public final class ValidateRequest {
    private ValidateData validate;

    public final void setValidate(ValidateData validate) {
        this.validate = validate;
    }

    /**
     * A non-static inner class, so it is created through an existing request, as in request.new
     * ValidateData(), and the result is passed back to setValidate.
     */
    public final class ValidateData {
        private String vcode;
        private String mobile;
        private String pwd;
        private String newPwd;

        public final void setVcode(String vcode) {
            this.vcode = vcode;
        }

        public final void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public final void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public final void setNewPwd(String newPwd) {
            this.newPwd = newPwd;
        }
    }
}
