/*
 * Shows the course catalog fragment for one category, handing it the category id and title from
 * newIntent as arguments.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CourseCatalogFragment;
import cn.jalrovo.gz.yuyan.R;

public class CourseCatalog extends MGBaseFragmentActivity {
    public static Intent newIntent(Context context, String categoryId, String title) {
        Intent intent = new Intent(context, CourseCatalog.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The null check limits the add to a fresh start. After a configuration change, the
        // fragment manager re-creates the earlier fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CourseCatalogFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
