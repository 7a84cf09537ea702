/*
 * Shows the conversation list by placing a SessionListFragment, created without arguments, into
 * content_frame. createIntent puts in no extras, and the launching intent is fetched but never
 * read.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.jalrovo.gz.yuyan.R;

/**
 * 会话列表
 */
public class IMSessionList extends MGBaseFragmentActivity {

	/**
	 * 会话列表显示的意图
	 * @param context 上下文
	 * @return 意图
	 */
    @SuppressWarnings("unused")
	public static Intent createIntent(Context context) {
		return new Intent(context, IMSessionList.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		@SuppressWarnings({"unused"})
		Intent intent = getIntent();
		SessionListFragment sessionListFragment = SessionListFragment.newInstance();
		// Only the first creation adds the fragment. A recreated activity keeps the restored
		// fragment and discards the new instance.
		if (savedInstanceState == null) {
			ft.add(R.id.content_frame, sessionListFragment);
			ft.commit();
		}
	}
}
