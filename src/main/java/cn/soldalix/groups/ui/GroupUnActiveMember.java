/*
 * Lists a group's unregistered members using an UnActiveMembersFragment, which receives the group
 * number and name extras. createIntent puts in no group id.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.UnActiveMembersFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 未注册成员列表
 */
public class GroupUnActiveMember extends MGBaseFragmentActivity {
    public static Intent createIntent(Context context, String groupNumber, String groupName) {
        Intent intent = new Intent(context, GroupUnActiveMember.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // On recreation nothing is added, since the fragment manager brings back the fragment
        // added the first time.
        if (savedInstanceState == null) {
            ft.add(R.id.content_frame, UnActiveMembersFragment.newInstance(getIntent().getExtras()));

            ft.commit();
        }

    }
}
