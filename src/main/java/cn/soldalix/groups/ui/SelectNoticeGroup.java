/*
 * Launches SelectSchoolNoticePersonFragment. createIntent builds extras with the group id, group
 * number, a select-all flag and any preselected ids, and onCreate hands them to the fragment on
 * first creation.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectSchoolNoticePersonFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 选择发送人
 */
public class SelectNoticeGroup extends MGBaseFragmentActivity {
    public static Intent createIntent(Context context, String resId, String groupNumber, ArrayList<String> selected, boolean selectAll) {
        Intent localIntent = new Intent(context, SelectNoticeGroup.class);
        // The parameter named resId is stored under the key group_id.
        localIntent.putExtra("group_id", resId);
        localIntent.putExtra("group_number", groupNumber);
        localIntent.putExtra("select_all", selectAll);
        // A null or empty list adds no selected_ids_in extra at all, so the fragment sees the key
        // as absent rather than as an empty list.
        if (selected != null && !selected.isEmpty()) {
            localIntent.putExtra("selected_ids_in", selected);
        }
        return localIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    SelectSchoolNoticePersonFragment.newInstance(getIntent().getExtras())).commit();
        }
    }

}
