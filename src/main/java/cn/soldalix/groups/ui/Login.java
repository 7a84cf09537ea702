/*
 * Handles the login screen. If stored data already shows a logged-in user, it forwards to the main
 * intent and finishes at once. Otherwise it shows LoginFragment and clears pending notifications.
 * The two intent builders differ only in the flags that decide how the existing back stack is
 * treated.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.MessageNotifier;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.LoginFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 登录
 */
public class Login extends MGBaseFragmentActivity {
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing Login instance in the same
	 * task, rather than starting another Login on top.
	 */
	public static Intent createClearTopIntent(Context context) {
        return createBaseIntent(context).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
	
	public static Intent createClearTaskIntent(Context context) {
		// The existing task is cleared, so Login starts as the only activity in it.
		return createBaseIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}
	
	private static Intent createBaseIntent(Context context) {
		return new Intent(context, Login.class);
	}
	
	@Override
	protected final boolean isLoginRequired() {
	    return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Checked before any layout is set, so a logged-in user never sees the login form. finish
        // removes this activity so back does not return to it.
        if (DataHelper.isLoggedIn(this)) {
            MGApp.getInstance();
            startActivity(MGApp.getMainIntent(this));
            finish();
        } else {
    		setContentView(R.layout.content_frame);
    		final FragmentManager fm = getSupportFragmentManager();
    		final FragmentTransaction ft = fm.beginTransaction();
    
    		if (savedInstanceState == null) {
    			ft.add(R.id.content_frame, LoginFragment.newInstance());
    
    			ft.commit();
    		}
    
    		// Runs on every creation of the form, including recreation. It also cancels one more
    		// notification directly by its id, next to those MessageNotifier clears.
    		MessageNotifier.cancelAll(this);
           	NotificationManagerCompat.from(this).cancel(4101);
        }
	}
}
