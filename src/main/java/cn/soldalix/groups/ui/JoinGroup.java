/*
 * Hosts the join-group screen and passes the launching intent's extras unchanged to
 * JoinGroupFragment. No intent builder is defined here, so callers supply the extras.
 */
package cn.soldalix.groups.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.JoinGroupFragment;
import cn.jalrovo.gz.yuyan.R;

public class JoinGroup extends MGBaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();

		// Guarded so that recreation does not add a second fragment on top of the restored one.
		if (savedInstanceState == null) {
			ft.add(R.id.content_frame, JoinGroupFragment.newInstance(getIntent().getExtras()));

			ft.commit();
		}
	}
}
