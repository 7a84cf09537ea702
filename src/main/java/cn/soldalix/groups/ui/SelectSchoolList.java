/*
 * Shows SelectCampusFragment in a single content frame. createIntent carries just the group
 * number, and onCreate passes the full extras bundle to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectCampusFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 选择园所
 */
public class SelectSchoolList extends MGBaseFragmentActivity {
    public static Intent createIntent(Context context, String groupNumber) {
        Intent localIntent = new Intent(context, SelectSchoolList.class);
        localIntent.putExtra("group_number", groupNumber);
        return localIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // Runs only when savedInstanceState is null. On recreation the fragment comes back from
        // saved state, and adding it again would put two in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    SelectCampusFragment.newInstance(getIntent().getExtras())).commit();
        }
    }

}
