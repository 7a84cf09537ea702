/*
 * Hosts CollegeSubjectFragment for a category, passing it the category id and title that newIntent
 * stores.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CollegeSubjectFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * college course catalog
 */
public class CourseCollegeCatalog extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String categoryId, String title) {
        Intent intent = new Intent(context, CourseCollegeCatalog.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Runs on every create with replace. On recreation, the fragment restored by the system is
        // replaced by a new instance made from the intent extras rather than left in place.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, CollegeSubjectFragment.newInstance(getIntent().getExtras()))
                .commit();
    }
}
