/*
 * Login screen. attemptLogin validates the fields, sets loggingIn, sends
 * UserManager.sendSignedRequest and shows a progress dialog. The reply arrives in
 * onMessageReceived as type 2: success binds the core service, opens the main screen and finishes.
 * Otherwise it re-enables login, and for an account with status "u" and a token it opens ChangePwd
 * with request code 1, whose OK result clears the password field. On creation it prefills the last
 * account, clears stored user info and posts the kick-out check. onLayoutSizeChanged shifts the
 * window view's top padding so the account row and login button stay in view when the layout
 * shrinks. The padding changes are posted as Shift/Reset/ShowFooter runnables that read this
 * fragment's package-private fields.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.UserResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.ChangePwd;
import cn.soldalix.groups.ui.ForgetPwd;
import cn.soldalix.groups.ui.Register;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ClearableEditView;
import cn.soldalix.groups.ui.view.KnownSizeChangeRelativeLayout;
import cn.soldalix.groups.util.ConfirmDialog;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * Login
 */
public final class LoginFragment extends BaseFragment implements View.OnClickListener,
        View.OnTouchListener, TextView.OnEditorActionListener,
        KnownSizeChangeRelativeLayout.SizeChangeListener {

    /**
     * Set by KickOutCheckRunnable and dismissed in onDestroyView; it stays null if no kick-out
     * message was stored.
     */
    ConfirmDialog kickOutDialog;

    /**
     * Both inputs are assigned in onViewCreated. onActivityCreated, onSaveInstanceState and
     * onViewStateRestored use them without a null check.
     */
    protected EditText accountNameInput;
    protected EditText passwordInput;
    private View accountLayout;
    private Button loginButton;

    /** 是否正在登录 */
    private boolean loggingIn;

    /**
     * Baseline height of the window layout. onLayoutSizeChanged compares each new height with it
     * to tell whether the layout has shrunk.
     */
    private int lastHeight;
    /**
     * Original top padding of windowView, read in onViewCreated before any shift.
     * ShowFooterRunnable restores it, and both shift runnables use it as their base.
     */
    int basePaddingTop;
    /**
     * Distance from the windowView top to the account row top, measured once; 0 means not measured
     * yet.
     */
    int layoutOffset;
    /**
     * Distance from the windowView top to the login button bottom, measured once the button has a
     * positive y; 0 means not measured yet.
     */
    int buttonBottomOffset;
    /**
     * Footer bar: hidden while the layout is shrunk and shown again at baseline height.
     */
    View footerBar;
    View windowView;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * 尝试登陆
     */
    private synchronized void attemptLogin(boolean showError) {

        // The flag blocks a second request while one is in flight. It is cleared only by a failed
        // login reply, so after a success it stays true while the activity finishes.
        if (loggingIn) {
            return;
        }

        // Without a network, a toast is shown and no field is checked.
        if (!checkNetworkAvailable()) {
            return;
        }

        // The inputs are null until onViewCreated has run.
        if (accountNameInput == null || passwordInput == null) {
            return;
        }

        // The account is trimmed, so text of only spaces counts as empty. From onEditorAction,
        // showError is false, so such input fails here with no toast.
        final String accountName = accountNameInput.getText().toString().trim();
        if (accountName.length() <= 0) {
            if (showError) {
                showShortToast(R.string.login_hint_err_empty_account_name);
            }
            return;
        }

        // The password is trimmed before sending as well, e.g. " abc " is sent as "abc".
        final String password = passwordInput.getText().toString().trim();
        if (password.length() <= 0) {
            if (showError) {
                showShortToast(R.string.login_hint_err_empty_password);
            }
            return;
        }

        KeyboardUtils.hideSoftInput(getActivity(), getView());
        // The flag is set before the request is sent, so a repeated tap returns at the guard
        // above.
        loggingIn = true;
        initHandler();

        UserManager userManager = new UserManager(getActivity().getApplicationContext());
        userManager.sendSignedRequest(accountName, password, new ResponseCallback(this));
        showProgressDialog(getString(R.string.login_logining), false);
    }

    private boolean checkNetworkAvailable() {
        if (!Utility.isNetworkAvailable(getActivity())) {
            showLongToast(R.string.network_broken_should_check);
            return false;
        }
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.login, container, false);
    }

    /**
     * Note that && binds tighter than ||. If no baseline exists yet, or w < h with h - w < 100, w
     * becomes the baseline. Example: with no baseline, w=1000 and h=1050 stores lastHeight=1000
     * and does nothing else. Any other call either measures offsets and shifts padding, or
     * restores the layout when w equals the baseline.
     */
    @Override
    public void onLayoutSizeChanged(int w, int h) {
        /* Set the layout offset and bottom offset */
        if (w < h && h - w < 100 || lastHeight <= 0) {
            lastHeight = w;
        } else {
            // Example: button y=900, windowView y=50, button height=100 gives
            // buttonBottomOffset=900-50+100=950. It is skipped while the button's y is still 0.
            if (buttonBottomOffset == 0 && loginButton != null) {
                final int[] location = new int[2];
                loginButton.getLocationInWindow(location);
                final int loginY = location[1]; // The login top.
                if (loginY > 0) {
                    windowView.getLocationInWindow(location);
                    buttonBottomOffset = loginY - location[1] + loginButton.getHeight();
                }
            }
            // Example: account row y=350 and windowView y=50 give layoutOffset=300. Unlike the
            // button case, there is no check for a positive y here.
            if (layoutOffset == 0 && accountLayout != null) {
                final int[] location = new int[2];
                accountLayout.getLocationInWindow(location);
                final int loginY = location[1];
                windowView.getLocationInWindow(location);
                layoutOffset = loginY - location[1];
            }

            // A w that differs from the baseline is treated as a shrunk layout, so the footer is
            // hidden.
            if (w != lastHeight) {
                if (footerBar != null) {
                    footerBar.setVisibility(View.GONE);
                }
                // Padding is only changed when both offsets are known and w would cut off the
                // button bottom, e.g. w=700 < 950.
                if (buttonBottomOffset > 0 && layoutOffset > 0 &&
                        w < buttonBottomOffset) {
                    // Span from the account row top to the button bottom: 950-300=650. With w=700
                    // > 650, ShiftPaddingRunnable sets padding to base-950+700, putting the button
                    // bottom at 700. With w=600, ResetPaddingRunnable sets padding to base-300,
                    // putting the account row at the top instead.
                    int newPaddingTop = buttonBottomOffset - layoutOffset;
                    if (w > newPaddingTop) {
                        // The padding change is posted to run after the current callback instead
                        // of being applied inside it.
                        windowView.post(new ShiftPaddingRunnable(this, w));
                    } else {
                        windowView.post(new ResetPaddingRunnable(this));
                    }
                }
            } else {
                // Height is back at the baseline, so the original padding is restored and the
                // footer is shown again.
                if (footerBar != null) {
                    footerBar.post(new ShowFooterRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (isAdded()) {
            final ResponseHeader header = response.getHeader();
            switch (header.getType()) {
                case 2: { // 登录
                    // Result code 1 is a successful login; the core service is bound before the
                    // main screen starts.
                    if (response.getResultCode() == 1) {
                        final MGApp app = MGApp.getInstance();
                        app.bindCoreService();
                        startActivity(MGApp.getMainIntent(getActivity()));
                        // On success, loggingIn stays true and the progress dialog is left to go
                        // with the finishing activity.
                        getActivity().finish();
                    } else {
                        // On any failure, the flag is cleared and the dialog dismissed so the user
                        // can retry.
                        loggingIn = false;
                        dismissProgressDialog();
                        UserResp resp = (UserResp)response.getData();
                        if (resp != null) {
                            if (resp.getCode() == 1) {
                                // Status "u" (any case) with a non-blank token opens ChangePwd
                                // with the account and password from the request's
                                // AccountCredentials extra. Request code 1 matches
                                // onActivityResult, and the return skips the error message.
                                if ("u".equalsIgnoreCase(resp.getAccountStatus())) {
                                    final String tokenId = resp.getTokenId();
                                    if (!StringUtils.isBlank(tokenId)) {
                                        UserManager.AccountCredentials credentials =
                                                (UserManager.AccountCredentials)header.getExtra();
                                        Intent intent = ChangePwd.newIntentWithAccount(getActivity(),
                                                credentials.getAccount(), credentials.getPassword(), tokenId);
                                        startActivityForResult(intent, 1);
                                        return;
                                    }
                                }
                            }
                        }
                        // Every other failure shows the response's error, falling back to
                        // login_err_login_error.
                        ViewUtil.showErrorMessage(this, getActivity(), response, R.string.login_err_login_error);
                    }

                    break;
                }
            }
        }
    }

    @Override
    protected boolean useStatusBarPadding() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on a fresh start: a restored state is applied in onViewStateRestored instead. The
        // last account is prefilled with focus on the password, and both cursors go to the end.
        if (savedInstanceState == null) {
            String last_account = getActivity().getSharedPreferences("default_v2",
                    Context.MODE_MULTI_PROCESS).getString("last_login_account_name", null);
            if (!StringUtils.isBlank(last_account)) {
                accountNameInput.setText(last_account);
                passwordInput.requestFocus();
            }
            accountNameInput.setSelection(accountNameInput.length());
            passwordInput.setSelection(passwordInput.length());
        }
        // Runs on every creation: it warns about a missing network, clears stored user info, and
        // posts the kick-out check to run after the current message.
        checkNetworkAvailable();
        UserManager.clearUserInfo();
        new Handler().post(new KickOutCheckRunnable(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is ChangePwd. On OK the password field is cleared so the new password must be
        // typed; OK results for other codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    passwordInput.setText("");
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login) {
            attemptLogin(true);
        } else if (id == R.id.register) {
            startActivity(Register.newIntent(getActivity()));
        } else if (id == R.id.forget_pwd) {
            startActivity(ForgetPwd.createIntent(getActivity()));
        } else if (id == R.id.account_name_layout) {
            if (!accountNameInput.isFocused()) {
                accountNameInput.requestFocus();
            }
            KeyboardUtils.showSoftInput(getActivity(), accountNameInput);
        } else if (id == R.id.password_layout) {
            if (!passwordInput.isFocused()) {
                passwordInput.requestFocus();
            }
            KeyboardUtils.showSoftInput(getActivity(), passwordInput);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The kick-out dialog is dismissed together with the view if it is still showing.
        if (kickOutDialog != null && kickOutDialog.isShowing()) {
            kickOutDialog.dismiss();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == passwordInput) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Both fields must be non-empty before trimming. The method returns false in every
                // case, so the event is never consumed.
                if (accountNameInput.length() > 0 &&
                        passwordInput.length() > 0) {
                    attemptLogin(false);
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both texts are saved in the bundle and put back in onViewStateRestored.
        outState.putString("state_account_name", accountNameInput.getText().toString());
        outState.putString("state_password", passwordInput.getText().toString());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // A touch on the root hides the keyboard. Returning false leaves the touch unconsumed.
            case MotionEvent.ACTION_DOWN:
                KeyboardUtils.hideSoftInput(getActivity(), getView());
                break;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root reports its size changes to onLayoutSizeChanged, and it is the view whose top
        // padding the runnables change.
        KnownSizeChangeRelativeLayout root = (KnownSizeChangeRelativeLayout) view.findViewById(R.id.window);
        root.setOnTouchListener(this);
        root.setSizeChangeListener(this);
        windowView = root;
        basePaddingTop = root.getPaddingTop();

        accountLayout = view.findViewById(R.id.account_name_layout);
        accountLayout.setOnClickListener(this);
        // Both rows are ClearableEditView containers with their own R.id.text field inside.
        ClearableEditView accountNameEdit = (ClearableEditView) accountLayout;
        accountNameEdit.setClearInvisible();
        accountNameInput = (EditText) accountLayout.findViewById(R.id.text);
        final View passwordLayout = view.findViewById(R.id.password_layout);
        passwordLayout.setOnClickListener(this);
        ClearableEditView passwordEdit = (ClearableEditView) passwordLayout;
        passwordEdit.setClearInvisible();
        passwordInput = (EditText) passwordLayout.findViewById(R.id.text);
        // The password input type masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        loginButton = (Button) view.findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        // The register and forget-password buttons may be absent from the layout, so they are
        // null-checked.
        View btnReg = view.findViewById(R.id.register);
        if (btnReg != null) {
            btnReg.setOnClickListener(this);
        }
        View btnForgetPwd = view.findViewById(R.id.forget_pwd);
        if (btnForgetPwd != null) {
            btnForgetPwd.setOnClickListener(this);
        }

        passwordInput.setOnEditorActionListener(this);
        // The Done action here is what onEditorAction listens for to log in.
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        footerBar = view.findViewById(R.id.footer_bar);

        // In the TO_B version the register button and the footer divider are hidden; btnReg is
        // reused to hold the divider.
        if (AppConfig.appVersion == Versions.TO_B) {
            if (btnReg != null) {
                btnReg.setVisibility(View.GONE);
            }
            btnReg = view.findViewById(R.id.footer_divider);
            if (btnReg != null) {
                btnReg.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores both texts from the bundle, with a missing key becoming "".
        if (savedInstanceState != null) {
            accountNameInput.setText(StringUtils.nullToEmpty(savedInstanceState.getString("state_account_name")));
            passwordInput.setText(StringUtils.nullToEmpty(savedInstanceState.getString("state_password")));
        }
    }
}
