/*
 * Hosts an OfficialAccountMessageFragment. createIntent puts the group identifiers, message id and
 * content URI into extras, and onCreate hands all of them to the fragment in the content frame.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.OfficialAccountMessageFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 显示公众号发给用户自己的消息内容
 */
public class ViewOfficalAccountMessage extends MGBaseFragmentActivity {

    /**
     * 创建显示群组发给个人自己的消息内容Intent
     *
     * @param context     context
     * @param groupId     班群ID
     * @param groupNumber 群组编号
     * @param groupType   群组类型
     * @param groupName   群组名称
     * @param msgId       消息id
     * @param contentUri 内容Uri
     * @return 创建显示群组发给个人自己的消息内容Intent
     */
    public static Intent createIntent(Context context, String groupId, String groupNumber, String groupType, String groupName, String msgId, Uri contentUri) {
        // All six values are stored unconditionally, so each key is present even when its value is
        // null.
        return new Intent(context, ViewOfficalAccountMessage.class)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("group_type", groupType)
                .putExtra("group_name", groupName)
                .putExtra("msg_id", msgId)
                .putExtra("content_uri", contentUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only on first creation; on recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, OfficialAccountMessageFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
