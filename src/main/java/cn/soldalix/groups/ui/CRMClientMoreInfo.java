/*
 * Screen that hosts CrmClientMoreInfoFragment. newIntent sets "group_id", "group_number" and
 * "group_name", and onCreate forwards the whole extras bundle to the fragment, so the fragment
 * reads these key names.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CrmClientMoreInfoFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * ClientMoreInfo
 */
public class CRMClientMoreInfo extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupName) {

        Intent intent = new Intent(context, CRMClientMoreInfo.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Adds the fragment only when there is no saved state, because a recreated activity gets
        // it back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CrmClientMoreInfoFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
