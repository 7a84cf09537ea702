/*
 * Screen that hosts AddMembersManualFragment. Unlike its sibling screens, it passes along only the
 * "group_id" string extra and drops all other extras.
 */
package cn.soldalix.groups.ui;

import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.AddMembersManualFragment;
import cn.jalrovo.gz.yuyan.R;

 /**
  * 添加成员手工填写页面
  *
  */
public class AddMembersManual extends MGBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Read on every creation but used only on the first one. The value is null when the
        // starting intent has no "group_id".
        String groupId = this.getIntent().getStringExtra("group_id");
        // Adds the fragment only without saved state, because the fragment manager restores it
        // after recreation.
        if (savedInstanceState == null) {
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, AddMembersManualFragment.newInstance(groupId))
                    .commit();
        }
    }

}
