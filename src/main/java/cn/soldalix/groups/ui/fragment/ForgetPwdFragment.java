/*
 * Reuses the password entry screen of RegisterInputPwdFragment to reset a password. Once the
 * parent confirms a password, this sends it with the phone number and verification code from the
 * arguments, shows a progress dialog and waits for the reply. A reply of header type 4 with a
 * BaseResponse code of 1 shows a success toast and closes the activity. A missing response or any
 * other code dismisses the dialog and shows an error.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

public final class ForgetPwdFragment extends RegisterInputPwdFragment {

    /** 手机号 */
    private String mobileNum;
    /** 验证码 */
    private String verifyCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments both values stay null and are still sent with the request.
        if (args != null) {
            mobileNum = args.getString("mobile_num");
            verifyCode = args.getString("verify_code");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tv = view.findViewById(R.id.title_text);
        tv.setText(R.string.login_act_forget_pwd);
    }

    @Override
    protected void onPasswordConfirmed(String password) {
        KeyboardUtils.hideKeyboard(getActivity(), getView());
        initHandler();
        UserManager userManager = new UserManager(getActivity().getApplicationContext());
        userManager.requestPasswordReset(mobileNum, verifyCode, password, new ResponseCallback(this));
        showProgressDialog(getString(R.string.submitting_data), false);
    }

    @Override
    protected void onMessageReceived(TransportResponse message) {
        super.onMessageReceived(message);
        // A reply can arrive after the fragment is detached; stopping here avoids touching a null
        // activity.
        if (!isAdded()) {
            return;
        }

        // Only header type 4 is handled; other types leave the progress dialog as it is.
        switch (message.getHeader().getType()) {
            case 4: {
                BaseResponse response = (BaseResponse) message.getData();
                if (response == null || response.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), message, 0);
                } else {
                    showLongToast(R.string.forget_pwd_modify_successful);
                    getActivity().finish();
                }
            }
            break;
        }
    }
}
