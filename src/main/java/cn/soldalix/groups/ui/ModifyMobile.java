/*
 * Opens the change-mobile-number screen, which is served by a GroupConfirmFragment built from the
 * id and title extras.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.GroupConfirmFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 修改手机号
 */
public class ModifyMobile extends MGBaseFragmentActivity {

    /**
     * 创建意图
     * @param context 上下文
     * @param title 标题
     * @param userId 用户id
     * @return 意图
     */
    public static Intent createIntent(Context context, String title, String userId) {
        Intent in = new Intent(context, ModifyMobile.class);
        // The user id is stored under the group_id key. onCreate reads that same key back and
        // passes it to GroupConfirmFragment as the first argument.
        in.putExtra("group_id", userId);
        in.putExtra("title", title);
        return in;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        Intent intent = getIntent();
        GroupConfirmFragment f = GroupConfirmFragment.newInstance(intent.getStringExtra("group_id"), intent.getStringExtra("title"));
        // The fragment is added only on first creation. After recreation the one built above is
        // unused and the restored one stays.
        if (savedInstanceState == null) {
            ft.add(R.id.content_frame, f);

            ft.commit();
        }
    }
}
