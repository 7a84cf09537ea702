/*
 * Hosts ColumnFragment and offers two ways to launch it. The four-argument launcher passes full
 * group identity. The group-number-only launcher also sets "select" to true. On first creation,
 * onCreate forwards whichever extras are present as the fragment's arguments.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ColumnFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 选择栏目
 */
public class SelectColumn extends MGBaseFragmentActivity {

    /**
     * The parameter order is groupId, groupNumber, groupType, groupName. All are Strings, so a
     * swapped argument still compiles.
     */
    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupType, String groupName) {
        Intent intent = new Intent(context, SelectColumn.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /**
     * Sets only "group_number" and "select"; the group id, type and name are absent from this
     * Intent.
     */
    public static Intent newIntent(Context context,  String groupNumber) {
        Intent intent = new Intent(context, SelectColumn.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select", true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        Intent intent = getIntent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame,
                            ColumnFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
