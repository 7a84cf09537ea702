/*
 * Screen that hosts CreateGroupEntryFragment and forwards the intent's extras to it. newIntent
 * sets no extras, so an intent built only by newIntent gives the fragment a null bundle from
 * getExtras.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CreateGroupEntryFragment;
import cn.jalrovo.gz.yuyan.R;

public class AddGroupEntry2B extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, AddGroupEntry2B.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Adds the fragment only on first creation, so a restored instance does not get a
        // duplicate fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, CreateGroupEntryFragment.newInstance(getIntent().getExtras()))
                    .commit();
        }
    }
}
