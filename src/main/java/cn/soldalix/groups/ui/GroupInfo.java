/*
 * Shows group information, entered either normally with an id and number or from a search result
 * that carries ready group and relation strings. onCreate reads individual extras rather than
 * forwarding the bundle, so the group_number from createIntent does not reach the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.GroupInfoFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 群信息
 */
public class GroupInfo extends MGBaseFragmentActivity {

	/**
	 * 创建意图
	 *
	 */
	public static Intent createIntent(Context context, String groupId, String groupNumber) {

		return new Intent(context, GroupInfo.class).
				putExtra("group_id", groupId).
				putExtra("group_number", groupNumber);
	}

    /**
     * 从搜索过来的意图
     *
     * @param context 上下文
     * @param groupId 群id
     * @return intent
     */
    public static Intent createSearchIntent(Context context, String groupId, String groupInfoString, String relationInfoString) {
        // Sets from_search to true. Intents from createIntent lack this extra, so onCreate reads
        // false for them and gets null for both info strings.
        Intent intent = new Intent(context, GroupInfo.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("from_search", true);
        intent.putExtra("group_info_string", groupInfoString);
        intent.putExtra("relation_info_string", relationInfoString);
        return intent;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
        final Intent intent = getIntent();
        final GroupInfoFragment f = GroupInfoFragment.newInstance(intent.getStringExtra("group_id"),
                intent.getStringExtra("group_info_string"),
                intent.getStringExtra("relation_info_string"),
                intent.getBooleanExtra("from_search", false));
		// Only the first creation adds the fragment built above. After recreation the restored
		// fragment is kept.
		if (savedInstanceState == null) {
			ft.add(R.id.content_frame, f);

			ft.commit();
		}

	}
}
