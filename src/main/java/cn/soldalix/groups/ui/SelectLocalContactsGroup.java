/*
 * Hosts SelectLocalContactsGroupFragment in a single content frame. createIntent packs the group
 * number, name and type into extras, and onCreate forwards the whole extras bundle to the fragment
 * on first launch.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectLocalContactsGroupFragment;
import cn.jalrovo.gz.yuyan.R;

public class SelectLocalContactsGroup extends MGBaseFragmentActivity {
    public static Intent createIntent(Context context, String groupNumber, String groupName, String groupType) {
        Intent localIntent = new Intent(context, SelectLocalContactsGroup.class).putExtra("group_number", groupNumber).putExtra("group_name", groupName).putExtra("group_type", groupType);
        return localIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // This runs only on a fresh start. After recreation the fragment manager restores the
        // existing fragment, and adding it again would stack a second copy in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    SelectLocalContactsGroupFragment.newInstance(getIntent().getExtras())).commit();
        }
    }

}
