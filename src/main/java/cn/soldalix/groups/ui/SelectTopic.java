/*
 * Starts TopicSelectFragment for a group. createIntent stores the group id and number, and
 * onCreate reads those two strings back out and passes them as separate arguments instead of
 * handing over the extras bundle.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.TopicSelectFragment;
import cn.jalrovo.gz.yuyan.R;

public class SelectTopic extends MGBaseFragmentActivity {
    public static Intent createIntent(Context context, String groupId, String groupNumber) {
        Intent localIntent = new Intent(context, SelectTopic.class);

        localIntent.putExtra("group_id", groupId);
        localIntent.putExtra("group_number", groupNumber);
        return localIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);

        FragmentManager fm = getSupportFragmentManager();
        // The transaction is opened on every create but committed only on a fresh start. On
        // recreation it is left uncommitted.
        FragmentTransaction ft = fm.beginTransaction();
        Intent intent = getIntent();
        if (savedInstanceState == null) {
            // If either extra is missing, getStringExtra gives null for that argument.
            ft.add(R.id.content_frame, TopicSelectFragment.newInstance(intent.getStringExtra("group_id"), intent.getStringExtra("group_number")));
            ft.commit();
        }
    }
}
