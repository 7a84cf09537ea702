/*
 * Hosts PrefListFragment with the category id, title and URL given to newIntent; the URL travels
 * under the extra_url key.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 大学已修学分
 */

public class CollegeCourseScore extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String categoryId, String title, String url) {
        Intent intent = new Intent(context, CollegeCourseScore.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        intent.putExtra("extra_url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Replaces rather than adds, and does so on every create. A recreated activity therefore
        // discards its restored fragment and builds a fresh one from the same intent extras.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, PrefListFragment.newInstance(getIntent().getExtras()))
                .commit();
    }
}
