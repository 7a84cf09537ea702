/*
 * Shows UserGuideFragment, with no arguments, in a screen that reports login as required and
 * ignores the back button.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.UserGuideFragment;
import cn.jalrovo.gz.yuyan.R;

public class UserGuide extends MGBaseFragmentActivity {

    /**
     * 登陆
     */
    @Override
    protected final boolean isLoginRequired() {
        // Declared final, so subclasses cannot turn the login requirement off.
        return true;
    }

    /**
     * @return 启动当前Activity的Intent
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, UserGuide.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // 屏蔽此方法
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);
        // replace runs on every create, even after recreation. Any restored fragment in the frame
        // is swapped for a fresh one instead of two stacking up.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.content_frame, UserGuideFragment.newInstance()).commit();
    }
}
