/*
 * Screen that hosts AddGroupFragment. The fragment is created without arguments, so any extras on
 * the starting intent are ignored.
 */
package cn.soldalix.groups.ui;

import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.AddGroupFragment;
import cn.jalrovo.gz.yuyan.R;

//创建群组
public class AddGroupEntry extends MGBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Adds the fragment only on first creation, because after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, AddGroupFragment.newInstance())
                    .commit();
        }
    }
}
