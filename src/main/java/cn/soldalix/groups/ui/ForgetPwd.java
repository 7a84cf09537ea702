/*
 * Opens the password recovery flow by reusing the mobile number input fragment, started with the
 * value 1 and the forgot-password title string.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.RegisterInputMobileFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 忘记密码
 */
public class ForgetPwd extends MGBaseFragmentActivity {

    /**
     * 创建忘记密码的意图
     *
     * @param context 上下文
     * @return 意图
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ForgetPwd.class);
    }

    /**
     * Final and fixed to true, so no subclass can change what the base activity gets from this
     * hook.
     */
    @Override
    protected final boolean isLoginRequired() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Intent intent = getIntent();

        final RegisterInputMobileFragment f = RegisterInputMobileFragment.newInstance(1, getString(R.string.login_act_forget_pwd));
        // Only the first creation adds the fragment. On recreation the instance built above goes
        // unused and the restored one remains.
        if (savedInstanceState == null) {
            ft.add(R.id.content_frame, f);

            ft.commit();
        }
    }
}
