/*
 * Shows BaseMemberListFragment, created with no arguments, so nothing from the launching Intent
 * reaches it. newIntent sets no extras. The fragment is added only when the activity starts
 * without saved state; after recreation the FragmentManager restores it.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.BaseMemberListFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 选择群去查看联系人
 */
public class SelectGroupToViewMembers extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, SelectGroupToViewMembers.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        Intent intent = getIntent();

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, BaseMemberListFragment.newInstance())
                    .commit();
        }
    }
}
