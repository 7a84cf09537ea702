/*
 * Displays a group's images through GroupImagesFragment, which receives the group id, number, name
 * and type set by createIntent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.GroupImagesFragment;
import cn.jalrovo.gz.yuyan.R;

public class GroupImages extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String groupId, String groupNumber, String groupName, String groupType) {
        // Intent.putExtra returns the intent itself, which is what lets the four extras be chained
        // into one expression.
        return new Intent(context, GroupImages.class).
                putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("group_name", groupName)
                .putExtra("group_type", groupType);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // The fragment is added only on first creation, so recreation does not place a second copy
        // over the restored one.
        if (savedInstanceState == null) {
            ft.add(R.id.content_frame, GroupImagesFragment.newInstance(getIntent().getExtras()));
            ft.commit();
        }
    }
}
