/*
 * Hosts SchoolMailBoxFragment and forwards the launching Intent's extras to it as arguments. No
 * launcher helper is defined here, so callers build the Intent and choose its extras themselves.
 * When no extras are set, getExtras() returns null.
 */
package cn.soldalix.groups.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SchoolMailBoxFragment;
import cn.jalrovo.gz.yuyan.R;

public class SchoolMailBox extends MGBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        Intent intent = getIntent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame,
                            SchoolMailBoxFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
