/*
 * Last step of sign-up: the inherited password input calls onPasswordConfirmed, which binds the
 * mobile number and verify code from the arguments with the chosen password. A successful type 1
 * reply triggers an automatic login with the credentials carried in the reply header, and a
 * successful type 2 reply binds the core service, starts the login intent and finishes the
 * activity. The registering and loggingIn flags stop repeated taps from sending duplicate
 * requests; registering is cleared on every type 1 reply, so a failed attempt can be retried.
 * loggingIn is never cleared in this class, so each instance sends at most one login request.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 向服务器注册
 */
public final class RegisterFragment extends RegisterInputPwdFragment{

    private String mobile;
    private String verifyCode;
    private boolean registering;
    private boolean loggingIn;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments leave mobile and verifyCode null, and those nulls are passed to the
        // bind request as they are.
        if (args != null) {
            mobile = args.getString("mobile_num");
            verifyCode = args.getString("verify_code");
        }
    }

    /**
     * Guarded by loggingIn so a second successful registration reply cannot start a second login.
     */
    private synchronized void login(String userId, String password) {
        if (loggingIn) {
            return;
        }
        loggingIn = true;

        UserManager userManager = new UserManager(
                getActivity().getApplicationContext());
        userManager.sendSignedRequest(userId, password, new ResponseCallback(this));
        showProgressDialog(getString(R.string.login_logining), false);
    }

    @Override
    protected synchronized void onPasswordConfirmed(String password) {

        // Ignores repeated confirmations while a bind request is outstanding.
        if (registering) {
            return;
        }

        registering = true;

        KeyboardUtils.hideKeyboard(getActivity(), getView());
        // The handler must exist before the request so the type 1 reply reaches onMessageReceived.
        initHandler();

        UserManager userManager = new UserManager(
                getActivity().getApplicationContext());
        userManager.requestBindMobile(mobile, verifyCode, password, new ResponseCallback(this));
        showProgressDialog(getString(R.string.register_registering), false);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);

        if (!isAdded()) {
            return;
        }

        // The dialog is dismissed for every reply type before the switch, covering both the
        // register dialog and the login dialog.
        dismissProgressDialog();

        ResponseHeader header = response.getHeader();
        BaseResponse baseResp = null;

        switch (header.getType()) {
            case 1:
                registering = false;

                baseResp = (BaseResponse) response.getData();
                if (baseResp == null || baseResp.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);

                    return;
                }

                //向服务器注册成功之后，自动登录
                showLongToast(R.string.register_successful);
                // The id and phone for the automatic login come from the reply header extra, not
                // from this fragment's fields.
                UserManager.PhoneCredentials credentials = (UserManager.PhoneCredentials) header.getExtra();
                login(credentials.getId(), credentials.getPhone());
                break;

            case 2:
                baseResp = (BaseResponse) response.getData();
                if (baseResp == null || baseResp.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), response, R.string.login_err_login_error);
                    // A failed automatic login closes the whole activity rather than returning to
                    // the password form.
                    getActivity().finish();
                    return;
                }
                // As after a login: the core service starts, and connects as the new account.
                MGApp.getInstance().bindCoreService();
                startActivity(MGApp.getLoginIntent((Context) getActivity()));
                getActivity().finish();
                break;
        }
    }
}
