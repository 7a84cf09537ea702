/*
 * Shows the password change fragment, which receives the launching intent's extras. Whether the
 * screen counts as requiring login depends on which builder made the intent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ChangePasswordFragment;
import cn.jalrovo.gz.yuyan.R;

public class ChangePwd extends MGBaseFragmentActivity {

    public static Intent newIntent(final Context context) {
        return new Intent(context, ChangePwd.class);
    }

    public static Intent newIntentWithAccount(final Context context, String accountName, String oldPassword, String token) {
        return new Intent(context, ChangePwd.class).putExtra("account_name", accountName)
                .putExtra("old_pwd", oldPassword).putExtra("token", token);
    }

    /**
     * Reports login as required only when both the account_name and token extras are present, as
     * newIntentWithAccount puts them. An intent from newIntent has neither, so this returns false.
     * old_pwd plays no part in the check.
     */
    @Override
    protected final boolean isLoginRequired() {
        Intent intent = getIntent();
        return intent.hasExtra("account_name") && intent.hasExtra("token");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    ChangePasswordFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
