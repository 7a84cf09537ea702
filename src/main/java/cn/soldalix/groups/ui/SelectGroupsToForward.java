/*
 * Opens SelectGroupsToForwardFragment to choose groups for forwarding one message. newIntent
 * records the message id and its group number, and putMsgType can add the message type. On first
 * creation, onCreate passes the combined extras to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectGroupsToForwardFragment;
import cn.jalrovo.gz.yuyan.R;

public class SelectGroupsToForward extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String id, String groupNumber) {
        return new Intent(context, SelectGroupsToForward.class)
                .putExtra("msg_id", id)
                .putExtra("group_number", groupNumber);
    }

    /**
     * Must be applied to the Intent before it is started. The type is stored under "msg_type", a
     * different key from the "message_type" key that PublishMessage uses.
     */
    public static void putMsgType(Intent intent, String msgType) {
        intent.putExtra("msg_type", msgType);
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
                            SelectGroupsToForwardFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
