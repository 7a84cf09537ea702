/*
 * Hosts ApprovalCategoryFragment with whatever extras the launching Intent carries. PublishMessage
 * shows the same fragment for two of its message types. No launcher is defined here, so callers
 * supply the Intent and its extras.
 */
package cn.soldalix.groups.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ApprovalCategoryFragment;
import cn.jalrovo.gz.yuyan.R;

public class SelectApprovalType extends MGBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        Intent intent = getIntent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame,
                            ApprovalCategoryFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
