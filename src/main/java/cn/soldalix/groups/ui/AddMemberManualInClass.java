/*
 * Screen that hosts BundleFragment for adding class members by hand. newIntent stores the group
 * number under "group_number", and the full extras bundle goes to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.BundleFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 手动添加班级成员
 *
 */
public class AddMemberManualInClass extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String groupNumber) {
        Intent i = new Intent(context, AddMemberManualInClass.class);
        i.putExtra("group_number", groupNumber);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Adds the fragment only when there is no saved state, because the fragment manager
        // re-creates it after recreation.
        if (savedInstanceState == null) {
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, BundleFragment.newInstance(this.getIntent().getExtras()))
                    .commit();
        }
    }

}
