/*
 * Shows TopicListFragment in the content frame, passing it the launching intent's extras. There is
 * no createIntent, so callers build the intent themselves.
 */
package cn.soldalix.groups.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.TopicListFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 话题列表
 */
public class TopicList extends MGBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Intent intent = getIntent();
        // The transaction begun above is committed only here, on a fresh start. A restored
        // activity keeps its existing fragment.
        if (savedInstanceState == null) {
            ft.add(R.id.content_frame, TopicListFragment.newInstance(intent.getExtras()));
            ft.commit();
        }
    }
}
