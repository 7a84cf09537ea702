/*
 * Hosts the screen for merging timetable course units and gives MergeCourseUnitFragment the group
 * id, category id and title set by createIntent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.MergeCourseUnitFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 合并课程表课程
 */
public class MergeCourseUnit extends MGBaseFragmentActivity {

	/**
	 * 创建意图
	 * 
	 * @param context 上下文
	 * @param categoryId 分组的id
	 * @param title  显示的标题
	 * @return 意图
	 */
    public static Intent createIntent(Context context, String groupId, String categoryId, String title) {
        // Callers pass the group id first and the category id second. Each is written under its
        // own key, so the order of the putExtra calls does not matter.
        Intent in = new Intent(context, MergeCourseUnit.class);
        in.putExtra("category_id", categoryId);
        in.putExtra("group_id", groupId);
        in.putExtra("title", title);
        return in;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		// Added only on first creation, so recreation does not stack a duplicate over the restored
		// fragment.
		if (savedInstanceState == null) {
			ft.add(R.id.content_frame, MergeCourseUnitFragment.newInstance(getIntent().getExtras()));
			ft.commit();
		}
	}

}
