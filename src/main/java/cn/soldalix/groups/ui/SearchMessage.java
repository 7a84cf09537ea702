/*
 * Runs SearchMessageFragment with search options serialized to JSON under "options". The launching
 * Intent carries FLAG_ACTIVITY_CLEAR_TOP. The fragment is added only on a fresh creation.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.jalrovo.gz.yuyan.R;

public class SearchMessage extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, SearchMessageFragment.SearchOptions options) {
        // With CLEAR_TOP, if this activity is already in the task, the activities above it are
        // removed when it is launched again. This avoids leaving one search screen stacked above
        // another.
        return new Intent(context, SearchMessage.class)
                .putExtra("options", options.toJson())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        Intent intent = getIntent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame,
                            SearchMessageFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
