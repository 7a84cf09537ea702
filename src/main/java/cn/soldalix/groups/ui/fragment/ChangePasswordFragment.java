/*
 * Password-change screen with two modes, chosen once in onCreate from the arguments. Normal mode
 * asks for the current password. Initial mode is given an account name and login token and asks
 * only for the new password. onViewCreated builds the form for the mode, inflating the
 * old-password stub or inserting a tip header instead. The right title button checks the fields,
 * stopping with a toast at the first problem, then sends requestProfileUpdate under a progress
 * dialog. A type-5 reply reports success: normal mode saves the password and pops, and initial
 * mode finishes the activity with RESULT_OK.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 修改密码<br>
 * 初次登陆后修改密码
 */
public final class ChangePasswordFragment extends BaseFragment
        implements View.OnClickListener {
    private boolean initialMode; // 是否为初次修改模式
    private String accountName; // 初次修改模式，帐号名称
    private String oldPwd; // 旧密码
    private String token; // token
    private String newPwd; // 已提交的新密码
    private EditText oldPwdView;
    private EditText newPwdView;
    private EditText confirmPwdView;

    /**
     * Arguments with non-blank "account_name" and "token" select initial mode, and "old_pwd" is
     * optional there; null arguments leave the screen in normal mode.
     */
    public static ChangePasswordFragment newInstance(Bundle arguments) {
        ChangePasswordFragment f = new ChangePasswordFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.change_pwd, container, false);
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // The reply can arrive after the fragment has been removed, when getActivity() could be
        // null, so it is ignored then.
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {
            case 5: {
                BaseResponse r = (BaseResponse) response.getData();
                // Only code 1 counts as success; a null body or any other code dismisses the
                // progress dialog and shows the error taken from the response.
                if (r != null && r.getCode() == 1) {
                    showShortToast(R.string.change_pwd_successful);

                    // newPwd is the field set just before the request, not the text now in the
                    // box, so edits made while waiting are not saved.
                    if (!initialMode) {
                        // The push channel's next connect, and the next start, log in with it.
                        UserManager.savePassword(getActivity(), newPwd);
                        popOrFinish();
                    } else {
                        // Initial mode ends the hosting activity with RESULT_OK for its caller
                        // instead of popping a back-stack entry.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                } else {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.title_right_img_btn: {
                if (!initialMode) {
                    // The views are null until onViewCreated has run, and oldPwdView exists only
                    // in normal mode, so an early tap does nothing.
                    if (oldPwdView == null || newPwdView == null || confirmPwdView == null) {
                        break;
                    }
                    // Checks run in this order: old password, new password, password rules,
                    // confirmation, then match; each failure shows at most one toast and breaks
                    // without sending.
                    String oldPwd = this.oldPwdView.getText().toString().trim();
                    if (StringUtils.isBlank(oldPwd)) {
                        showShortToast(R.string.change_pwd_hint_old_pwd);
                        break;
                    }
                    String newPwd = this.newPwdView.getText().toString().trim();
                    if (StringUtils.isBlank(newPwd)) {
                        showShortToast(R.string.change_pwd_hint_new_pwd);
                        break;
                    }
                    // A false result from Utility.validatePassword, which is handed this fragment,
                    // stops here without a toast from this method.
                    if (!Utility.validatePassword(newPwd, this)) {
                        break;
                    }
                    String confirmNewPwd = this.confirmPwdView.getText().toString().trim();
                    if (StringUtils.isBlank(confirmNewPwd)) {
                        showShortToast(R.string.change_pwd_hint_confirm_new_pwd);
                        break;
                    }
                    // Trimmed values are compared, so "abc " and "abc" match, and the trimmed form
                    // is what gets sent.
                    if (!newPwd.equals(confirmNewPwd)) {
                        showShortToast(R.string.change_pwd_err_new_pwd_not_equals);
                        break;
                    }

                    // The keyboard is hidden before the progress dialog appears.
                    KeyboardUtils.hideSoftInput(getActivity(), getView());

                    // initHandler() comes before the request, the same order
                    // CourseCategoryFragment uses before its queries.
                    initHandler();
                    // 执行修改密码
                    UserManager dataService = new UserManager(getActivity().getApplicationContext());
                    // Stored before sending so the type-5 success path saves exactly the submitted
                    // password.
                    this.newPwd = newPwd;
                    // Normal mode uses the logged-in account name and passes a null token, sending
                    // the old password typed above instead.
                    dataService.requestProfileUpdate(UserInfo.getInstance().getAccountName(), oldPwd, newPwd, null, new ResponseCallback(this));
                    showProgressDialog(getString(R.string.submitting_data), false);
                } else {
                    // 初次登录，修改密码处理
                    if (newPwdView == null || confirmPwdView == null) {
                        break;
                    }
                    // Initial mode skips the old-password check, since that field is never
                    // created; its toasts use the initial-mode strings.
                    String newPwd = this.newPwdView.getText().toString().trim();
                    if (StringUtils.isBlank(newPwd)) {
                        showShortToast(R.string.change_initial_pwd_hint_new_pwd);
                        break;
                    }
                    if (!Utility.validatePassword(newPwd, this)) {
                        break;
                    }
                    String confirmNewPwd = this.confirmPwdView.getText().toString().trim();
                    if (StringUtils.isBlank(confirmNewPwd)) {
                        showShortToast(R.string.change_initial_pwd_hint_confirm_new_pwd);
                        break;
                    }
                    if (!newPwd.equals(confirmNewPwd)) {
                        showShortToast(R.string.change_pwd_err_new_pwd_not_equals);
                        break;
                    }

                    KeyboardUtils.hideSoftInput(getActivity(), getView());

                    initHandler();
                    // The newPwd field is not set here, because only the normal-mode success path
                    // reads it.
                    UserManager dataService = new UserManager(getActivity().getApplicationContext());
                    // oldPwd may be null here, because initial mode requires only account_name and
                    // token; the login's token identifies the user.
                    dataService.requestProfileUpdate(accountName, oldPwd, newPwd, token, new ResponseCallback(this));
                    showProgressDialog(getString(R.string.submitting_data), false);
                }
                break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialMode is fixed here, before onViewCreated and onClick read it, and nothing in this
        // class changes it afterwards.
        Bundle data = getArguments();
        if (data != null) {
            accountName = data.getString("account_name");
            // The oldPwd field is read only by the initial-mode request; normal mode sends the
            // value typed into the form instead.
            oldPwd = data.getString("old_pwd");
            token = data.getString("token");
            // Initial mode needs both account_name and token to be non-blank. old_pwd is optional.
            if (!StringUtils.isBlank(accountName) && !StringUtils.isBlank(token)) {
                initialMode = true;
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, initialMode ? R.string.change_initial_pwd_title
                : R.string.change_pwd_title);
        ViewUtil.showLeftBackButton(view, this);
        // The OK image in the right title slot is the submit button handled by onClick.
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);

        View psv = null;
        if (!initialMode) {
            // Only normal mode inflates the old-password row from its ViewStub, which is why
            // oldPwdView stays null in initial mode.
            ViewStub vs = (ViewStub) view.findViewById(R.id.old_pwd_stub);
            psv = vs.inflate();
            oldPwdView = (EditText) psv.findViewById(R.id.text);
            oldPwdView.setHint(R.string.change_pwd_hint_old_pwd);
            // TYPE_TEXT_VARIATION_PASSWORD masks the typed characters; the new and confirm fields
            // below get the same input type.
            oldPwdView.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ViewUtil.setBackgroundWithPadding(psv, R.drawable.bg_input_line_divider);
        } else {
            // 给出相应提示信息
            RelativeLayout windowView = (RelativeLayout) view.findViewById(R.id.window);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layout = inflater.inflate(R.layout.list_section_item, windowView, false);
            TextView sectionTitleView = (TextView) layout.findViewById(R.id.section_title);
            sectionTitleView.setText(R.string.change_initial_pwd_tip);
            // The tip header takes the id old_pwd, so any rule in the window layout that refers to
            // that id would resolve to this view.
            layout.setId(R.id.old_pwd);

            ViewGroup.LayoutParams p = layout.getLayoutParams();
            RelativeLayout.LayoutParams lp;
            // Inflating with windowView as parent normally supplies RelativeLayout params; the
            // fallback builds full-width, wrap-height ones.
            if (p == null) {
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                lp = (RelativeLayout.LayoutParams) p;
            }
            lp.addRule(RelativeLayout.BELOW, R.id.title_bar);

            // Index 1 inserts the header right after the window layout's first child.
            windowView.addView(layout, 1, lp);
        }

        psv = view.findViewById(R.id.new_pwd);
        newPwdView = (EditText) psv.findViewById(R.id.text);
        newPwdView.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ViewUtil.setBackgroundWithPadding(psv, R.drawable.bg_input_line_divider);

        psv = view.findViewById(R.id.confirm_new_pwd);
        confirmPwdView = (EditText) psv.findViewById(R.id.text);
        confirmPwdView.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The confirm row, last in the form, gets the background without a divider line.
        ViewUtil.setBackgroundWithPadding(psv, R.drawable.bg_input_line_divider_none);

        if (!initialMode) {
            newPwdView.setHint(R.string.change_pwd_hint_new_pwd);
            confirmPwdView.setHint(R.string.change_pwd_hint_confirm_new_pwd);
        } else {
            newPwdView.setHint(R.string.change_initial_pwd_hint_new_pwd);
            confirmPwdView.setHint(R.string.change_initial_pwd_hint_confirm_new_pwd);
        }
    }

}
