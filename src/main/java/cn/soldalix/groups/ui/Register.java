/*
 * Starts registration by placing RegisterInputMobileFragment in content_frame, built with the
 * integer 0 and the register_input_mobile_title string. isLoginRequired is overridden as final to
 * return true, so subclasses cannot change that answer.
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

public class Register extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, Register.class);
        return intent;
    }

    @Override
    protected final boolean isLoginRequired() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A transaction is begun on every creation but committed only on a fresh start. On
        // recreation it is left uncommitted and the restored fragment stays in place.
        FragmentTransaction t = fragmentManager.beginTransaction();
        if (savedInstanceState == null) {
            t.add(R.id.content_frame, RegisterInputMobileFragment.newInstance(
                        0, getString(R.string.register_input_mobile_title))).commit();
        }
    }
}
