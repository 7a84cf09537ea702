/*
 * Shows SubscriberMessageFragment for one group. createIntent stores the group id, number, type
 * and name as string extras, and onCreate hands the whole bundle to the fragment the first time
 * the activity is created.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SubscriberMessageFragment;
import cn.jalrovo.gz.yuyan.R;

public class SubscriberMessage extends MGBaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);

        // Guarded by savedInstanceState so that a configuration change does not add a second
        // fragment on top of the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    SubscriberMessageFragment.newInstance(getIntent().getExtras())).commit();
        }
    }

    /**
     * 创建一个启动当前Activity的Intent
     *
     * @param context 上下文对象
     * @param groupId 班级的资源标识
     * @param groupNumber 班级号
     * @param groupType 群类型
     * @param groupName 群名称
     * @return 启动一个Activity的Intent
     */
    public static Intent createIntent(Context context, String groupId, String groupNumber, String groupType, String groupName) {
        Intent intent = new Intent(context, SubscriberMessage.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        // Each value is stored as given, so null arguments become null extras.
        intent.putExtra("group_name", groupName);
        return intent;
    }
}
