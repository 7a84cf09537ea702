/*
 * Opens either a group's timetable view or its editor, chosen by the edit_flag set in
 * createIntent. Both fragments receive the same extras bundle with the group id, number and name.
 * The back key is held back while the content fragment reports ready.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CourseScheduleFragment;
import cn.soldalix.groups.ui.fragment.GroupTimeTableFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 群课程表列表或修改课程表
 */
public class GroupTimeTable extends MGBaseFragmentActivity {

    /**
     * 构建意图
     *
     * @param context
     *            上下文
     * @param groupId
     *            群 id
     * @param groupNumber
     *            群组 组号
     * @param groupName
     *            群组名称
     * @param isEdit
     *            编辑模式标志(true 表示编辑)
     * @return 意图
     */
    public static Intent createIntent(Context context, String groupId, String groupNumber,
                                                String groupName, boolean isEdit) {
        Intent i = new Intent(context, GroupTimeTable.class);
        i.putExtra("group_id", groupId);
        i.putExtra("group_number", groupNumber);
        i.putExtra("group_name", groupName);
        i.putExtra("edit_flag", isEdit);
        return i;
    }

    @Override
    public void onBackPressed() {
        // When isContentFragmentReady returns true, the press is consumed and the activity stays.
        // Only false falls through to the default handling.
        if (!ViewUtil.isContentFragmentReady(GroupTimeTable.this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Intent intent = getIntent();
        final Fragment f;
        // A missing edit_flag reads as false. So createIntent with isEdit true yields
        // CourseScheduleFragment, and with false yields GroupTimeTableFragment.
        if(intent.getBooleanExtra("edit_flag",false)) {
            f = CourseScheduleFragment.newInstance(intent.getExtras());
        } else {
            f = GroupTimeTableFragment.newInstance(intent.getExtras());
        }
        // The fragment is added only on first creation. On recreation the restored fragment stays
        // and the one built above is dropped.
        if (savedInstanceState == null) {
            ft.add(R.id.content_frame, f);
            ft.commit();
        }
    }
}
