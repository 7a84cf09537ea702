/*
 * Screen that hosts CrmClientInfoFragment, not the CRMClientInfoFragment used by CRMClientInfo.
 * newIntent sets the group id, number, name and type, and onCreate forwards the whole extras
 * bundle to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CrmClientInfoFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 客户消息列表界面
 */
public class CRMClientMessageList extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupName, String groupType) {
        Intent intent = new Intent(context, CRMClientMessageList.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CrmClientInfoFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
