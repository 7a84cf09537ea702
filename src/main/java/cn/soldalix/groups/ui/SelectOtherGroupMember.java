/*
 * Builds an Intent describing a source group to pick members from, a target group and an optional
 * exclusion list, then hosts an AddMemberFragment that receives those extras unchanged inside the
 * content frame.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.AddMemberFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/** 从其他Group 选人 */
public class SelectOtherGroupMember extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String groupId, String groupNumber, String groupName,
                                      ArrayList<String> filterIds, String toGroupNumber, String toGroupName) {
        // The cast picks the String overload, so the group_type key is present but holds null
        // rather than being absent.
        Intent intent = new Intent(context, SelectOtherGroupMember.class)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("group_name", groupName)
                .putExtra("group_type", (String) null);
        intent.putExtra("multi_select", true);
        // A null or empty list leaves filter_ids out entirely.
        if (filterIds != null && !filterIds.isEmpty()) {
            intent.putExtra("filter_ids", filterIds);
        }
        intent.putExtra("to_group_number", toGroupNumber);
        intent.putExtra("to_group_name", toGroupName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        Intent intent = getIntent();
        AddMemberFragment fragment = AddMemberFragment.newInstance(intent.getExtras());
        // After recreation the fragment manager restores the earlier fragment, so adding only on
        // first launch avoids stacking duplicates.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }
}
