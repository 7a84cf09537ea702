/*
 * Starts AddMemberFragment with multi_select on, carrying both a source group and a target group.
 * createIntent fills the source group id, number and name, the filter list, and the to_group
 * number and name, and onCreate forwards that bundle to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.AddMemberFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 选择群成员
 */
public class SelectOtherGroupMembers extends MGBaseFragmentActivity {
    public static Intent createIntent(Context context, String resId, String groupNumber, String groupName, ArrayList<String> selected, String toGroupNumber, String toGroupName) {
        // group_type is put as an explicit null String. The cast picks the String overload of
        // putExtra, since a bare null would match several overloads and not compile.
        Intent localIntent = new Intent(context, SelectOtherGroupMembers.class).putExtra("group_id", resId).putExtra("group_number", groupNumber).putExtra("group_name", groupName).putExtra("group_type", (String) null);
        localIntent.putExtra("multi_select", true);
        if (selected != null && !selected.isEmpty()) {
            localIntent.putExtra("filter_ids", selected);
        }
        // The destination group fields are stored even when they are null.
        localIntent.putExtra("to_group_number", toGroupNumber);
        localIntent.putExtra("to_group_name", toGroupName);
        return localIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    AddMemberFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
