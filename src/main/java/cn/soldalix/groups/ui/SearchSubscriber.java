/*
 * Hosts SearchSubscriberFragment in content_frame. newIntent sets no extras, so the bundle passed
 * to the fragment is null unless the caller adds extras before starting the Intent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SearchSubscriberFragment;
import cn.jalrovo.gz.yuyan.R;

public class SearchSubscriber extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, SearchSubscriber.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        Intent intent = getIntent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only on a fresh start; after recreation the FragmentManager
        // already holds the restored one.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame,
                            SearchSubscriberFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
