/*
 * Entry screen for adding members, hosting AddMembersEntryFragment. newIntent packs the group id,
 * name, number and type, plus an optional list of ids to filter out, and onCreate passes the whole
 * extras bundle to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.AddMembersEntryFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 添加成员入口页面
 *
 */
public class AddMembersEntry extends MGBaseFragmentActivity {

    /**
     * pf is stored only when it is non-null and non-empty, so the fragment sees a missing
     * "filter_ids" key for both null and empty lists. For example, an empty ArrayList adds
     * nothing.
     */
    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupName,
                                   String groupType, ArrayList<String> pf) {
        Intent i = new Intent(context, AddMembersEntry.class);
        i.putExtra("group_id", groupId);
        i.putExtra("group_name", groupName);
        i.putExtra("group_number", groupNumber);
        i.putExtra("group_type", groupType);  //群类型
        // 只在有需要过滤的ID时才传入
        if (pf != null && !pf.isEmpty()) {
            // Intent has no ArrayList overload, so this call resolves to putExtra(String,
            // Serializable).
            i.putExtra("filter_ids", pf);
        }
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Adds the fragment only on first creation, so recreation does not stack a second copy.
        if (savedInstanceState == null) {
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, AddMembersEntryFragment.newInstance(this.getIntent().getExtras()))
                    .commit();
        }
    }

}
