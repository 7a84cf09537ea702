/*
 * Shows PersonInfoFragment for one contact inside the shared content_frame layout. newIntent packs
 * the contact id, display name, group number and a source flag into extras. On first creation
 * only, onCreate hands the whole extras bundle to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.jalrovo.gz.yuyan.R;

public class PersonInfo extends MGBaseFragmentActivity {

    /**
     * The userName argument is stored under "title" and isFromGroup under "from_person_space", so
     * readers must use those keys rather than the parameter names.
     */
    public static Intent newIntent(Context context, String unionId, String groupNumber, String userName, boolean isFromGroup) {
        Intent intent = new Intent(context, PersonInfo.class);
        intent.putExtra("contact_id", unionId);
        intent.putExtra("title", userName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("from_person_space", isFromGroup);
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
                            PersonInfoFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
