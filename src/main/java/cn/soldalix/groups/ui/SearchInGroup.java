/*
 * Opens TopicSearchFragment scoped to one group, carrying its id, number, name and type as Intent
 * extras. onCreate hands that bundle to the fragment once, on first creation. After that it relies
 * on the FragmentManager to restore the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.TopicSearchFragment;
import cn.jalrovo.gz.yuyan.R;

public class SearchInGroup extends MGBaseFragmentActivity {

    /**
     * Each chained putExtra call returns the same Intent. The four keys match those set by
     * PublishMessage's base launcher.
     */
    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupName, String groupType) {
        return new Intent(context, SearchInGroup.class)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("group_name", groupName)
                .putExtra("group_type", groupType);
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
                            TopicSearchFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
