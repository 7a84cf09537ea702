/*
 * Hosts PublishApprovalFragment, which receives the group identity, the message type, and the
 * chosen category id and name as arguments. Back presses reach the default handling only when
 * ViewUtil.isContentFragmentReady returns false, so that check decides whether Back leaves the
 * screen.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PublishApprovalFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

public class PublishApproval extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupName,
                                   String messageType, String approvalId, String approvalName) {
        Intent intent = new Intent(context, PublishApproval.class)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        // approvalId and approvalName are stored under the "category_id" and "category_name" keys,
        // not under names that match the parameters.
        intent.putExtra("category_id", approvalId);
        intent.putExtra("category_name", approvalName);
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
                            PublishApprovalFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // When the check returns true, the press stops here and this method does not finish the
        // activity. When it returns false, the normal Back behaviour runs.
        if(!ViewUtil.isContentFragmentReady(this)){
            super.onBackPressed();
        }
    }
}
