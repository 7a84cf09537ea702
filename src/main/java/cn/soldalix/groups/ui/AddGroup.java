/*
 * Screen that hosts AddGroupByNameFragment in the content_frame layout. newIntent targets the
 * activity but adds no extras of its own.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.AddGroupByNameFragment;
import cn.jalrovo.gz.yuyan.R;

//创建群组
public class AddGroup extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, AddGroup.class);
        return intent;
    }
    /**
     * When the intent carries no extras at all, getExtras returns null, and that null is what
     * AddGroupByNameFragment.newInstance receives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // Whatever extras a caller adds to this intent reach AddGroupByNameFragment unchanged.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, AddGroupByNameFragment.newInstance(getIntent().getExtras()))
                    .commit();
        }
    }
}
