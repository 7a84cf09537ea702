/*
 * Hosts SchoolDetailFragment for one group, given its id and name. newIntent writes these as the
 * "group_id" and "group_name" extras. onCreate forwards the extras as fragment arguments only when
 * there is no saved state, so a recreated activity keeps its restored fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SchoolDetailFragment;
import cn.jalrovo.gz.yuyan.R;

public class SchoolInfo extends MGBaseFragmentActivity {

    /**
     * @param groupId   组号
     * @param groupName 组名称
     */
    public static Intent newIntent(Context context, String groupId, String groupName) {
        Intent intent = new Intent(context, SchoolInfo.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        Intent intent = getIntent();

        // Without this check, a configuration change would add a second detail fragment over the
        // restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, SchoolDetailFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }

}
