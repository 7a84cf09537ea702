/*
 * Lists a group's managers. createIntent records the group id, number, name and type, and onCreate
 * hands that bundle unchanged to a GroupManagersFragment in content_frame.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.GroupManagersFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 列出指定群的所有管理员列表
 */
public class GroupManagers extends MGBaseFragmentActivity {

	/**
	 * 创建意图
	 * 
	 * @param context 上下文
     * @param groupId 群组id
     * @param groupNumber 组号
     * @param groupName 群名称
     * @param groupType 群类型
	 * @return 意图
	 */
	public static Intent createIntent(Context context, String groupId, String groupNumber, String groupName,
                                      String groupType) {
		// onCreate forwards these keys untouched, so whatever reads them must use exactly the same
		// names.
		Intent in = new Intent(context, GroupManagers.class);
        in.putExtra("group_id", groupId);
        in.putExtra("group_number", groupNumber);
        in.putExtra("group_name", groupName);
        in.putExtra("group_type", groupType);
		return in;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		// Skipped on recreation because the fragment manager restores the earlier fragment itself.
		if (savedInstanceState == null) {
			ft.add(R.id.content_frame, GroupManagersFragment.newInstance(getIntent().getExtras()));
			ft.commit();
		}
	}
}
