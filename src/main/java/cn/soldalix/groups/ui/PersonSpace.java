/*
 * Displays PersonSpaceFragment for a contact seen within a group. newIntent records the contact
 * and group identity, plus the remark and avatar, as extras. The first time the activity is
 * created, onCreate passes that bundle unchanged to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PersonSpaceFragment;
import cn.jalrovo.gz.yuyan.R;

public class PersonSpace extends MGBaseFragmentActivity {

    /**
     * The remark parameter becomes the "title" extra and avatar becomes "contact_avatar". All
     * seven values are Strings, and groupNumber comes before groupId, so callers must keep this
     * order exactly; a swapped pair still compiles.
     */
    public static Intent newIntent(Context context, String contactId, String
            groupNumber, String groupId, String groupName, String remark, String avatar, String groupType) {
        Intent intent = new Intent(context, PersonSpace.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", remark);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("contact_avatar", avatar);
        intent.putExtra("group_type", groupType);
        return intent;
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
                            PersonSpaceFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
