/*
 * Shows the course info fragment, which receives a message id, category id, title and an int type
 * from newIntent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CourseInfoFragment;
import cn.jalrovo.gz.yuyan.R;

public class CourseInfo extends MGBaseFragmentActivity {
    /**
     * type is stored as an int, so a reader must fetch it with getInt; a String lookup of the same
     * key yields null.
     */
    public static Intent newIntent(Context context, String msgId, String categoryId, int type, String title) {
        Intent intent = new Intent(context, CourseInfo.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        intent.putExtra("type",type);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Adding only when savedInstanceState is null keeps a single fragment after recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CourseInfoFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
