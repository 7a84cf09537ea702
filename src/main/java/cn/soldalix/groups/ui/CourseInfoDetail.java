/*
 * Shows the detailed information fragment for one group, built from the group id, number and type
 * packed by newIntent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CourseInfoDetailFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 课程详细信息
 */
public class CourseInfoDetail extends MGBaseFragmentActivity {


    public static Intent newIntent(Context context, String groupId, String groupNumber,String groupType) {
        Intent intent = new Intent(context, CourseInfoDetail.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // On a fresh start the fragment is added with the intent extras as its arguments. On
        // recreation it is left to the fragment manager, which restores the previous one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CourseInfoDetailFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
