package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CourseCategoryFragment2;
import cn.jalrovo.gz.yuyan.R;

public class CourseCatalog extends MGBaseFragmentActivity {
    /**
     * Only category id and title are passed; CourseCategoryFragment2 receives both through the
     * extras bundle.
     */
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
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CourseCategoryFragment2.newInstance(getIntent().getExtras())).commit();
        }
    }
}
