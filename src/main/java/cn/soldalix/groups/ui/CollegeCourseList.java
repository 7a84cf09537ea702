/*
 * Shows PullListFragment for a course category, passing the title and category id from newIntent
 * straight through as its arguments.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PullListFragment;
import cn.jalrovo.gz.yuyan.R;

public class CollegeCourseList extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String title, String categoryId) {
        Intent intent = new Intent(context, CollegeCourseList.class);
        intent.putExtra("title", title);
        intent.putExtra("category_id", categoryId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Uses replace with no savedInstanceState check. After recreation, the restored fragment
        // is therefore swapped for a new one built from the intent extras.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, PullListFragment.newInstance(getIntent().getExtras()))
                .commit();
    }
}
