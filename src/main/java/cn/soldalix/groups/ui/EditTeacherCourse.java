/*
 * Opens a course selection screen. buildIntent packs the preselected ids, the group, relation and
 * contact details and a fixed select_mode of 2 into extras. onCreate then passes that bundle
 * unchanged to a CourseSelectFragment placed in content_frame.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CourseSelectFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 *
 *         编辑老师课程 activity
 */
public class EditTeacherCourse extends MGBaseFragmentActivity {

    /**
     * 构建意图
     *
     * @param context            上下文
     * @param selectedIds        已经选中的 ids
     * @param groupNumber 班级 number
     * @return 意图
     */

    public static Intent buildIntent(Context context, ArrayList<String> selectedIds,String groupNumber,String title, String relationId, String contactId,String type, String groupType) {
        final Intent i = new Intent(context, EditTeacherCourse.class);
        // A null or empty list leaves selected_ids_in unset rather than storing an empty list, so
        // the key is present only when there is at least one id.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            i.putExtra("selected_ids_in", selectedIds);
        }
        i.putExtra("title", title);
        i.putExtra("select_mode", 2);
        i.putExtra("group_number", groupNumber);
        i.putExtra("relation_id", relationId);
        i.putExtra("contact_id", contactId);
        i.putExtra("type", type);
        i.putExtra("group_type", groupType);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        FragmentManager fm = getSupportFragmentManager();
        Intent intent = getIntent();
        // The fragment is added only on first creation. On recreation the fragment manager
        // restores the one added earlier, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            CourseSelectFragment f = CourseSelectFragment.newInstance(intent.getExtras());
            fm.beginTransaction().add(R.id.content_frame, f)
                    .commit();
        }
    }
}
