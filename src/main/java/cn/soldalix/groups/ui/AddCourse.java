/*
 * Screen that hosts CourseCategoryFragment. newIntent sets "type", and putTitle and putCategoryId
 * add "title" and "category_id" to that same intent before it is started. onCreate hands the
 * intent's whole extras bundle to the fragment, so the fragment reads these same key names.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CourseCategoryFragment;
import cn.jalrovo.gz.yuyan.R;

public class AddCourse extends MGBaseFragmentActivity{

    public static Intent newIntent(Context context, String type) {
        Intent intent = new Intent(context, AddCourse.class);
        intent.putExtra("type", type);
        return intent;
    }

    /**
     * Changes the given intent in place. It must be called on the intent from newIntent before
     * startActivity, or the fragment never sees the value.
     */
    public static void putTitle(String title, Intent intent) {
        intent.putExtra("title", title);
    }
    public static void putCategoryId(String categoryId, Intent intent) {
        intent.putExtra("category_id", categoryId);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.content_frame);
        // Adds the fragment only on first creation. When the activity is recreated, the fragment
        // manager restores the fragment itself, so adding it again would stack a second copy.
        if (bundle == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, CourseCategoryFragment.newInstance(getIntent().getExtras()))
                    .commit();
        }
    }

}
