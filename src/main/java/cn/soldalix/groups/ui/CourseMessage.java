/*
 * Shows CourseCardFragment for a group. Its arguments are the group's id, number, type and name
 * plus a title, passed through from newIntent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CourseCardFragment;
import cn.jalrovo.gz.yuyan.R;

public class CourseMessage extends MGBaseFragmentActivity {

    /**
     * replayId is stored under the sub_title key, not under its own name, so a reader must look it
     * up as sub_title.
     */
    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupType,String groupName,String title,String replayId) {
        Intent intent = new Intent(context, CourseMessage.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("title",title);
        intent.putExtra("sub_title",replayId);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only on a fresh start, leaving recreation to the restored
        // instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CourseCardFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
