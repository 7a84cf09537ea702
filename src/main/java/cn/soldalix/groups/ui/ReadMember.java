/*
 * Shows MemberGridFragment for one message in a group, with a "type" extra whose values come from
 * callers. onCreate passes the message id, group number and type to the fragment through the
 * extras bundle. It adds the fragment only when there is no saved state.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.MemberGridFragment;
import cn.jalrovo.gz.yuyan.R;

public class ReadMember extends MGBaseFragmentActivity {

    /**
     * All three values are Strings placed under "msg_id", "group_number" and "type". None of them
     * is checked for null here.
     */
    public static Intent newIntent(Context context, String msgId, String groupNumber, String type) {
        Intent intent = new Intent(context, ReadMember.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("type", type);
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
                            MemberGridFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
