/*
 * Shows a group member's details in one of two fragments. createIntent builds a view intent, and
 * createModifyIntent builds the same extras plus action_type 1. onCreate picks
 * EditClassCardFragment for that value or ViewUserInfoFragment otherwise, and both fragments
 * receive the whole extras bundle.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.extend.school.ui.joinclass.EditClassCardFragment;
import cn.soldalix.groups.extend.school.ui.joinclass.ViewUserInfoFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.jalrovo.gz.yuyan.R;

/**
 * 群成员详细信息
 */
public class UserInfoInGroup extends MGBaseFragmentActivity {

    /**
     * 创建一个打开当前Activity的Intent
     *
     * @param context     上下文对象
     * @param groupNumber 搜索范围，可以是班级，也可以是整个学校
     * @param contactId   通过这个id查询群成员的详细信息
     * @return 启动当前Activity的Intent
     */
    public static Intent createIntent(Context context, String groupNumber, String groupType, String contactId) {
        Intent intent = new Intent(context, UserInfoInGroup.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /**
     * 创建一个打开当前Activity的Intent, 可以修改成员信息
     *
     * @param context     上下文对象
     * @param groupNumber 搜索范围，可以是班级，也可以是整个学校
     * @param contactId   通过这个id查询群成员的详细信息
     * @return 启动当前Activity的Intent
     */
    public static Intent createModifyIntent(Context context, String groupNumber, String groupType, String contactId) {
        Intent intent = new Intent(context, UserInfoInGroup.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("contact_id", contactId);
        // action_type is the only difference from createIntent. The int 1 is the value onCreate
        // checks to choose the edit fragment.
        intent.putExtra("action_type", 1);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Intent intent = getIntent();
        // action_type 1: open the editable member info
        if (savedInstanceState == null) {
            // A missing action_type defaults to 0, so an intent from createIntent, or any intent
            // without the key, opens ViewUserInfoFragment. An intent from createModifyIntent
            // carries 1 and opens EditClassCardFragment. Any other value, such as 2, also falls
            // through to the view fragment.
            if (intent.getIntExtra("action_type", 0) == 1) {
                ft.add(R.id.content_frame, EditClassCardFragment.newInstance(intent.getExtras()));
            } else {
                ft.add(R.id.content_frame, ViewUserInfoFragment.newInstance(intent.getExtras()));
            }
            // One commit covers whichever branch ran. On recreation neither fragment is added, and
            // the restored one is kept.
            ft.commit();
        }
    }
}
