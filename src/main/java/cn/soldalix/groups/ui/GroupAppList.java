/*
 * Hosts a GroupListFragment in content_frame and passes it the launching intent's extras as they
 * are. No intent builder is defined here, so callers decide which extras it receives.
 */
package cn.soldalix.groups.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.GroupListFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 群 应用 列表
 */
public class GroupAppList extends MGBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		// Guards against adding a second fragment when the activity is recreated and the fragment
		// manager restores the first.
		if (savedInstanceState == null) {
			ft.add(R.id.content_frame, GroupListFragment.newInstance(getIntent().getExtras()));
			ft.commit();
		}
	}
}
