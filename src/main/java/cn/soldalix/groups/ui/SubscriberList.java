/*
 * Opens SubscriberListFragment in the content frame. createIntent carries no extras, yet onCreate
 * still passes getIntent().getExtras(), which is null when the intent holds no extras at all.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SubscriberListFragment;
import cn.jalrovo.gz.yuyan.R;

public class SubscriberList extends MGBaseFragmentActivity {
    /**
     * 创建一个启动当前Activity的Intent
     * 
     * @param context
     *            上下文对象
     * @return 启动一个Activity的Intent
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SubscriberList.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // First creation only. Otherwise the fragment restored from saved state is reused rather
        // than adding a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    SubscriberListFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
