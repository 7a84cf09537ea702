/*
 * Screen that hosts CRMClientInfoFragment. newIntent sets "group_id" and "group_number", and
 * onCreate forwards all extras to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CRMClientInfoFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * ClientInfo
 */
public class CRMClientInfo extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String groupId, String groupNumber) {
        // The putExtra chain returns the same intent that was built here.
        return new Intent(context, CRMClientInfo.class).putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Adds the fragment only when there is no saved state, so recreation does not add a
        // duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CRMClientInfoFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
