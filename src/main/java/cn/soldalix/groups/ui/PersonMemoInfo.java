/*
 * Opens PersonMemoInfoFragment for one person, identified only by the "person_id" extra that
 * newIntent sets. onCreate forwards the Intent extras as the fragment's arguments.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PersonMemoInfoFragment;
import cn.jalrovo.gz.yuyan.R;

public class PersonMemoInfo extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String userId) {
        return new Intent(context, PersonMemoInfo.class)
                .putExtra("person_id", userId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        Intent intent = getIntent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the FragmentManager restores the fragment it already holds. Adding here
        // only when savedInstanceState is null keeps exactly one fragment in content_frame.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame,
                            PersonMemoInfoFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
