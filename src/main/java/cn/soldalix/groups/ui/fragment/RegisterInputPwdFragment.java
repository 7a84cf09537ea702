/*
 * Second step of registration, where the user enters a password and confirms it. Confirming checks
 * that the password is non-blank, passes `Utility.validatePassword`, that the confirmation is
 * non-blank, and that the two match. Only then does it call `onPasswordConfirmed`, which does
 * nothing here and is left for subclasses.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

public class RegisterInputPwdFragment extends BaseFragment implements View.OnClickListener {

	private boolean focusRequested;
	private EditText pwdEdit;
	private EditText confirmPwdEdit;

	@Override
	protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.input_pwd, container, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_left_img_btn: {
				getActivity().onBackPressed();
				break;
			}
			case R.id.title_right_img_btn: {
				if (pwdEdit == null || confirmPwdEdit == null) {
					return;
				}
				// Both values are trimmed before checking, so " abc " matches "abc". A pair like
				// "abc" and "abd" stops at the mismatch toast.
				String pwd = pwdEdit.getText().toString().trim();
				if (StringUtils.isBlank(pwd)) {
					showShortToast(R.string.register_input_pwd_hint_pwd);
					return;
				}

				if (!Utility.validatePassword(pwd, this)) {
					return;
				}

				String confirmPwd = confirmPwdEdit.getText().toString().trim();
				if (StringUtils.isBlank(confirmPwd)) {
					showShortToast(R.string.register_input_pwd_hint_confirm_pwd);
					return;
				}

				if (!pwd.equals(confirmPwd)) {
					showShortToast(R.string.register_input_pwd_err_not_equals);
					return;
				}

                onPasswordConfirmed(pwd);
				break;
			}
		}
	}

    /**
     * The hook does nothing here; a subclass supplies the next step.
     */
    protected void onPasswordConfirmed(String pwd) {

    }

	@Override
	public void onResume() {
		super.onResume();
		// Focus is requested only on the first resume, so returning to the screen does not pull
		// focus back to the password field.
		if (!focusRequested) {
			focusRequested = true;
			pwdEdit.requestFocus();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewUtil.showLeftBackButton(view, this);
		((TextView) view.findViewById(R.id.title_text)).setText(R.string.register_input_mobile_title);
		((TextView) view.findViewById(R.id.title_text_1)).setText(R.string.register_input_pwd_title_step_2);
		ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);

		View v = view.findViewById(R.id.pwd);
		pwdEdit = (EditText) v.findViewById(R.id.text);
		pwdEdit.setHint(R.string.register_input_pwd_hint_pwd);
		pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		ViewUtil.setBackgroundWithPadding(v, R.drawable.bg_input_line_divider);

		v = view.findViewById(R.id.confirm_pwd);
		confirmPwdEdit = (EditText) v.findViewById(R.id.text);
		confirmPwdEdit.setHint(R.string.register_input_pwd_hint_confirm_pwd);
		confirmPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		ViewUtil.setBackgroundWithPadding(v, R.drawable.bg_input_line_divider_none);
	}
}
