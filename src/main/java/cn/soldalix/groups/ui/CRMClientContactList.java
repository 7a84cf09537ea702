/*
 * Screen that hosts CRMClientContactListFragment. newIntent chains putExtra calls to set the group
 * id, number and name, and onCreate hands the full extras bundle to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CRMClientContactListFragment;
import cn.jalrovo.gz.yuyan.R;

//客户联系人列表
public class CRMClientContactList extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupName) {

        // putExtra returns the same Intent, so the chain fills and returns a single intent.
        return new Intent(context, CRMClientContactList.class)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("group_name", groupName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.content_frame);

        // The extras bundle is passed to newInstance as is, so key names must match what it
        // reads.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CRMClientContactListFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
