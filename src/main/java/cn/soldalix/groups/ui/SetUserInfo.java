/*
 * Opens SetUserInfoFragment in the content frame. createIntent sets the contact id, and
 * putModifyChildrenInfo can then add a boolean flag to that same intent. onCreate passes the full
 * extras bundle to the fragment on first creation.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SetUserInfoFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 修改个人信息
 */
public class SetUserInfo extends MGBaseFragmentActivity {
    /**
     * Private key for the children-info flag. Only putModifyChildrenInfo writes it, so callers set
     * the flag through that method rather than through the literal.
     */
    private static final String MODIFY_CHILDREN_INFO_FLAG = "modify_children_info";

    /**
     * 创建一个打开当前Activity的Intent
     *
     * @param context 上下文对象
     * @param id 用户id
     *
     * @return 启动当前Activity的Intent
     */
    public static Intent createIntent(Context context, String id) {
        Intent localIntent = new Intent(context, SetUserInfo.class);
        localIntent.putExtra("contact_id", id);
        return localIntent;
    }

    /**
     * 添加修改孩子信息的标记
     *
     * @param intent 带有要启动 activity 的 intent
     */
    public static void putModifyChildrenInfo(Intent intent) {
        intent.putExtra(MODIFY_CHILDREN_INFO_FLAG, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // Skipped on recreation so that one fragment stays in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    SetUserInfoFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
