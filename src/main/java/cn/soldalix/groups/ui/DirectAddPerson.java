/*
 * Shows AddGroupMemberFragment with the group number, name and type from newIntent. An optional
 * list of local contacts can be attached beforehand with putContactsExtra.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.logic.LocalContactsManager;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.AddGroupMemberFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * Activity 页面入口类
 */
public class DirectAddPerson extends MGBaseFragmentActivity {
    public static Intent newIntent(Context context, String gn, String gName, String gType) {
        Intent intent = new Intent(context,DirectAddPerson.class);
        intent.putExtra("group_number",gn);
        intent.putExtra("group_name",gName);
        intent.putExtra("group_type",gType);
        return intent;
    }
    /**
     * Stores the contacts as a parcelable list under the data key. It must be called on the intent
     * before the activity starts, since onCreate forwards only the extras the intent holds at that
     * point.
     */
    public static void putContactsExtra(Intent intent, ArrayList<LocalContactsManager.ContactEntity> list){
        intent.putParcelableArrayListExtra("data", list);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    AddGroupMemberFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
