/*
 * Reuses EditSingleText's hosting and restore logic but always shows an EditGroupTextFragment,
 * which receives the group_id put in by createIntent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.fragment.EditGroupTextFragment;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;

/**
 * 修改用户在群里的名字
 */
public class EditUserName extends EditSingleText {
	
	/**
	 * 创建意图
	 * 
	 * @param groupId 群id
	 * @return 意图
	 */
	public static Intent createIntent(Context context, String groupId) {
		Intent intent = new Intent(context, EditUserName.class);
		intent.putExtra("group_id", groupId);
		return intent;
	}
	@Override
	protected final EditSingleTextFragment createFragment(Intent intent) {
		EditSingleTextFragment f = EditGroupTextFragment.newInstance(intent.getExtras());
		return f;
	}
}
