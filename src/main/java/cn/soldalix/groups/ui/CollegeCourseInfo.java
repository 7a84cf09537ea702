/*
 * Shows a college course detail fragment, built from the extras that newIntent packs: a message
 * id, a category id and a title.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CollegeCourseFragment;
import cn.jalrovo.gz.yuyan.R;

public class CollegeCourseInfo extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String msgId, String categoryId, String title) {
        Intent intent = new Intent(context, CollegeCourseInfo.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Only a fresh start adds the fragment. On recreation the fragment manager has already
        // restored it, so skipping the add avoids two copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CollegeCourseFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
