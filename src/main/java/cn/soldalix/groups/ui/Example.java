/*
 * Shows one of two example fragments, chosen by the common_example extra, and holds back the back
 * key while the content fragment reports ready. createIntent sets the message id, category and
 * title. setCommonExample and setGroupType modify an existing intent before it is started.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CommonExampleFragment;
import cn.soldalix.groups.ui.fragment.ExampleFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

public class Example extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String id, String ids, String title) {
        Intent intent = new Intent(context, Example.class);
        intent.putExtra("msg_id", id);
        intent.putExtra("category_id", ids);
        intent.putExtra("title", title);
        return intent;
    }

    /**
     * Must be applied to the intent before startActivity. onCreate reads common_example once, and
     * any nonzero value selects CommonExampleFragment.
     */
    public static void setCommonExample(Intent intent) {
        intent.putExtra("common_example", 1);
    }

    public static void setGroupType(Intent intent, String type) {
        intent.putExtra("group_type", type);
    }

    @Override
    public void onBackPressed() {
        // When isContentFragmentReady returns true, the press is consumed here and the activity
        // stays. Only a false result runs the default back handling.
        if (!ViewUtil.isContentFragmentReady(Example.this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Intent intent = getIntent();

        Fragment baseFragment;
        int commonExample = intent.getIntExtra("common_example", 0);

        if (commonExample == 0) {
            baseFragment = ExampleFragment.newInstance(intent.getExtras());
        } else {
            baseFragment = CommonExampleFragment.newInstance(intent.getExtras());
        }

        // The fragment is built on every creation but added only the first time. After recreation
        // the restored fragment stays in place and the new instance is discarded.
        if (savedInstanceState == null) {
            ft.add(R.id.content_frame, baseFragment);

            ft.commit();
        }
    }

}
