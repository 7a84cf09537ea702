/*
 * Opens one of three group creation fragments in a content frame. Each builder stores an int
 * group_type, and onCreate maps it to a fragment that receives all intent extras.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.BaseCreateGroupFragment;
import cn.soldalix.groups.ui.fragment.ClassCreateFragment;
import cn.soldalix.groups.ui.fragment.CrmClientCreateFragment;
import cn.soldalix.groups.ui.fragment.GroupCreateFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * create group
 */
public class CreateGroup extends MGBaseFragmentActivity {
    /**
     * The builders set group_type to 0, 1 and 2. newDiscussGroupIntent's value 2 is mapped in
     * onCreate to CrmClientCreateFragment.
     */
    public static Intent newNormalGroupIntent(final Context context) {
        return new Intent(context,CreateGroup.class).putExtra("group_type", 0);
    }
    public static Intent newClassGroupIntent(final Context context) {
        return new Intent(context,CreateGroup.class).putExtra("group_type", 1);
    }
    public static Intent newDiscussGroupIntent(final Context context) {
        return new Intent(context,CreateGroup.class).putExtra("group_type", 2);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        BaseCreateGroupFragment f;
        Intent intent = getIntent();
        // A missing or unknown group_type falls to the default branch and yields
        // GroupCreateFragment, the same as value 0. For example, newClassGroupIntent's 1 selects
        // ClassCreateFragment.
        switch (intent.getIntExtra("group_type",0)){
            case 1:
                f= ClassCreateFragment.newInstance(intent.getExtras());
                break;
            case 2:
                f= CrmClientCreateFragment.newInstance(intent.getExtras());
                break;
            default:
                f= GroupCreateFragment.newInstance(intent.getExtras());
                break;
        }
        // The chosen fragment is built on every create but added only when savedInstanceState is
        // null, so recreation keeps the restored one.
        if (savedInstanceState == null) {
            ft.add(R.id.content_frame, f).commit();
        }
    }
}
