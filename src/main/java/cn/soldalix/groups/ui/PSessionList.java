/*
 * Hosts PresidentMailBoxFragment as the only content of this activity and passes it the group
 * number that newIntent stores in the launching Intent. The fragment gets all Intent extras as its
 * arguments. It is added only on a fresh start, so recreating the activity does not stack a second
 * copy.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PresidentMailBoxFragment;
import cn.jalrovo.gz.yuyan.R;

public class PSessionList extends MGBaseFragmentActivity {

    /**
     * Builds the launch Intent. The "group_number" extra is the only data the fragment receives
     * from here.
     */
    public static Intent newIntent(Context context, String groupNumber) {
        Intent intent = new Intent(context, PSessionList.class);
        intent.putExtra("group_number", groupNumber);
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
                            PresidentMailBoxFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
