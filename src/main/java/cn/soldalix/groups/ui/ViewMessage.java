/*
 * Hosts ViewMessageFragment for one message. createIntent packs the group identifiers and message
 * id into extras, the with* helpers add a content URI or a reload flag, and onCreate passes all
 * extras to the fragment. Back is consumed whenever ViewUtil.isContentFragmentReady returns true.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.soldalix.groups.util.ViewUtil;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ViewMessageFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 显示发给用户自己的此操作信息
 */
public class ViewMessage extends MGBaseFragmentActivity {

    /**
     * 构造查看发给用户自己的此操作信息的intent
     *
     * @param context     context
     * @param groupId     班群id
     * @param groupNumber 班群编号
     * @param groupType   班群类型
     * @param groupName   班群名称
     * @param msgId       消息id
     * @return 查看发给用户自己的此操作信息
     */
    public static Intent createIntent(Context context, String groupId, String groupNumber, String groupType, String groupName, String msgId) {
        return new Intent(context, ViewMessage.class)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("group_type", groupType)
                .putExtra("group_name", groupName)
                .putExtra("msg_id", msgId);
    }


    /**
     * 增加消息的内容
     *
     * @param intent     原始intent
     * @param contentUri 内容Uri
     * @return 增加了消息内容的intent
     */
    public static Intent withContentUri(Intent intent, Uri contentUri) {
        return intent.putExtra("content_uri", contentUri);
    }

    /**
     * Stores the flag as given, so passing false writes an explicit false extra.
     */
    public static Intent withForceReload(Intent intent, boolean forceReload) {
        return intent.putExtra("force_reload", forceReload);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only on first creation, because a recreated activity gets its
        // fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, ViewMessageFragment.newInstance(getIntent().getExtras())).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // A true result swallows the back press; otherwise the default behaviour runs.
        if (ViewUtil.isContentFragmentReady(this)) {
            return;
        }
        super.onBackPressed();
    }
}
