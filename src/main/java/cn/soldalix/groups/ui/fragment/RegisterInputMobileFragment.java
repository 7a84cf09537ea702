/*
 * First step of registration and password reset. The user enters a mobile number, asks
 * `GetVerifyCodeButton` to send a code, then submits the number and code through
 * `UserManager.requestSmsLogin` while a progress dialog is shown. The reply comes back in
 * `onMessageReceived`. On type 3 with code 1, it pushes `ForgetPwdFragment` when `nextStep` is 1
 * and `RegisterFragment` otherwise. Both receive the mobile and code carried in the response
 * header.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GetVerifyCodeButton;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

public class RegisterInputMobileFragment extends BaseFragment implements View.OnClickListener {

    private String title;
    private int nextStep; // 0 为注册 1 为忘记密码
    private EditText mobileEdit;
    private EditText verifyCodeEdit;
	private GetVerifyCodeButton verifyCodeButton;

    /**
     * `next` fills `nextStep` (1 for forgot password) and `title` fills the title text.
     */
    public static RegisterInputMobileFragment newInstance(int next, String title) {
        Bundle args = new Bundle(2);
        args.putInt("next", next);
        args.putString("title", title);
        RegisterInputMobileFragment fragment = new RegisterInputMobileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
	protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.input_mobile, container, false);
	}

    /**
     * Protected so that subclasses can replace the titles and the right button for their own flow.
     */
    protected void setupTitle(View view, String title) {
        ((TextView) view.findViewById(R.id.title_text)).setText(StringUtils.nullToEmpty(title));
        ((TextView) view.findViewById(R.id.title_text_1)).setText(R.string.register_input_mobile_title_step_1);
        ViewUtil.showRightTextButton(view, R.string.register_input_mobile_act_next, this);
    }

    /**
     * The reply reaches `onMessageReceived` through the `ResponseCallback` bound to this fragment.
     */
    public void verifyMobileCode(String mobile, String verifyCode) {
        initHandler();
        UserManager manager = new UserManager(getActivity().getApplicationContext());
        manager.requestSmsLogin(mobile, verifyCode, new ResponseCallback(this));
        showProgressDialog(getString(R.string.please_wait), true);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // The reply can arrive after the fragment is detached. In that case no dialog or
        // transaction is touched.
        if (!isAdded()) {
            return;
        }
        dismissProgressDialog();

		final ResponseHeader header = response.getHeader();
		switch (header.getType()) {
			case 3: {
				BaseResponse r = (BaseResponse) response.getData();
				if (r == null || r.getCode() != 1) {
					ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
				}

                // The mobile and code come from the header extra sent with the request, not from
                // the current edit fields, which may have changed since.
                UserManager.KeyValue keyValue = (UserManager.KeyValue) header.getExtra();
                String mobile = keyValue.getKey();
                String verifyCode = keyValue.getValue();

                // `add` with `addToBackStack` keeps this step underneath, so Back returns here.
                if (nextStep == 1) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Bundle args = new Bundle(2);
                    args.putString("mobile_num", mobile);
                    args.putString("verify_code", verifyCode);
                    ForgetPwdFragment df = new ForgetPwdFragment();
                    df.setArguments(args);
                    ft.add(R.id.content_frame, df).addToBackStack(null).commit();
                } else {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Bundle args = new Bundle(2);
                    args.putString("mobile_num", mobile);
                    args.putString("verify_code", verifyCode);
                    RegisterFragment rf = new RegisterFragment();
                    rf.setArguments(args);
                    ft.add(R.id.content_frame, rf).addToBackStack(null).commit();
                }
				break;
			}
		}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
                break;
            }
            // The verify-code button sends the code for a non-blank mobile, then moves the cursor
            // to the end of the code field.
            case R.id.btn:
                if (mobileEdit != null) {
                    String mobile = mobileEdit.getText().toString().trim();
                    if (!StringUtils.isBlank(mobile)) {
                        ((GetVerifyCodeButton) v).requestVerifyCode(mobile);
                        verifyCodeEdit.requestFocus();
                        verifyCodeEdit.setSelection(verifyCodeEdit.length());
                    } else {
                        showShortToast(R.string.register_input_mobile_hint_mobile_num);
                    }
                }
                break;
            case R.id.title_right_btn:
            case R.id.title_right_img_btn: {
                // Both the text and image right buttons submit. Each field must be non-empty after
                // trimming before the request is sent.
                if (mobileEdit != null && verifyCodeEdit != null) {
                    String mobile = mobileEdit.getText().toString().trim();
                    if (mobile.length() <= 0) {
                        showShortToast(R.string.register_input_mobile_hint_mobile_num);
                        return;
                    }
                    String verifyCode = verifyCodeEdit.getText().toString().trim();
                    if (verifyCode.length() <= 0) {
                        showShortToast(R.string.register_input_mobile_hint_verify_code);
                        return;
                    }
                    KeyboardUtils.hideKeyboard(getActivity(), getView());
                    verifyMobileCode(mobile, verifyCode);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            // A missing `next` means 0, which is registration.
            nextStep = args.getInt("next", 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the button's countdown when its view goes away.
        if (verifyCodeButton != null) {
            verifyCodeButton.stopCounting();
        }
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        setupTitle(view, title);

		// Both input rows reuse the child id `text`, so each lookup is scoped to its own
		// container. The code button lives inside the `verify_code` row.
		View v = view.findViewById(R.id.mobile_num);
        mobileEdit = (EditText) v.findViewById(R.id.text);
        mobileEdit.setHint(R.string.register_input_mobile_hint_mobile_num);
        mobileEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        Utility.setPhoneInputFilter(mobileEdit);
        ViewUtil.setBackgroundWithPadding(v, R.drawable.bg_input_line_divider);

        v = view.findViewById(R.id.verify_code);
        verifyCodeEdit = (EditText) v.findViewById(R.id.text);
        verifyCodeEdit.setHint(R.string.register_input_mobile_hint_verify_code);
        verifyCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtil.setBackgroundWithPadding(v, R.drawable.bg_input_line_divider_none);

        verifyCodeButton = (GetVerifyCodeButton)v.findViewById(R.id.btn );
		verifyCodeButton.setText(R.string.register_input_mobile_act_get_verify_code);
		verifyCodeButton.setOnClickListener(this);

	}
}
