/*
 * Shows SettingsFragment in the content frame. createIntent adds no extras, and the fragment is
 * built with no arguments.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SettingsFragment;
import cn.jalrovo.gz.yuyan.R;

public class Settings extends MGBaseFragmentActivity {

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, Settings.class);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Intent intent = getIntent();
		// The fragment is added and the transaction committed only on a fresh start. After
		// recreation the restored fragment is used and the transaction begun above is dropped
		// uncommitted.
		if (savedInstanceState == null) {
			ft.add(R.id.content_frame, SettingsFragment.newInstance());
			ft.commit();
		}
	}
}
