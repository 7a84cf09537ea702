/*
 * Shows a group's notices in NotifyListFragment, which gets the group id, number, name and type
 * from createIntent. It also gets show_only_new if setShowOnlyNew was applied before the activity
 * started. The back key is held back while the content fragment reports ready.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.NotifyListFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 通知列表
 */
public class NotifyList extends MGBaseFragmentActivity {
	/**
	 * 创建意图
	 *
	 * @param context   上下文
	 * @param groupId   群组ID
	 * @param groupNumber 群组账号
	 * @param groupName 群组名称
	 * @param groupType 群组类型
	 * @return 意图
	 */
	public static Intent createIntent(Context context, String groupId, String groupNumber, String groupName, String groupType) {
		return new Intent(context, NotifyList.class)
				.putExtra("group_id", groupId)
				.putExtra("group_number", groupNumber)
				.putExtra("group_name", groupName)
				.putExtra("group_type", groupType);
	}

	/**
	 * Changes the intent in place and returns it, so it can wrap createIntent directly, as in
	 * setShowOnlyNew(createIntent(...)).
	 */
	public static Intent setShowOnlyNew(Intent intent) {
		return intent.putExtra("show_only_new", true);
	}

	@Override
	public void onBackPressed() {
		// A true result from isContentFragmentReady consumes the press. Only false runs the
		// default back handling.
		if(!ViewUtil.isContentFragmentReady(NotifyList.this)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction tx = fm.beginTransaction();

		final Intent intent = getIntent();
		final NotifyListFragment f;
		f = NotifyListFragment.newInstance(intent.getExtras());

		// The fragment is added only on first creation. On recreation the fragment manager
		// restores the earlier fragment and the new one is discarded.
		if (savedInstanceState == null) {
			tx.add(R.id.content_frame, f);
			tx.commit();
		}
	}
}
