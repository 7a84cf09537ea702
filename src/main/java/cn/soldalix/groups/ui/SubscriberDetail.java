/*
 * Shows SubscriberDetailFragment with the launching intent's extras. createIntent supplies the
 * resource id and number under group_id and group_number, and putText can add a text string to
 * that intent before it is started.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SubscriberDetailFragment;
import cn.jalrovo.gz.yuyan.R;

public class SubscriberDetail extends MGBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.content_frame);
        // Added only when nothing was restored, keeping one fragment in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SubscriberDetailFragment.newInstance(getIntent().getExtras())).commit();
        }
    }

    /**
     * 创建一个打开当前Activity的Intent
     * 
     * @param context
     *            上下文对象
     * @param resId
     *            被订阅号的资源标识
     * @param groupNumber
     *            被订阅号的号码
     * @return 启动当前Activity的Intent
     */
    public static Intent createIntent(Context context, String resId, String groupNumber) {
        Intent intent = new Intent(context, SubscriberDetail.class);
        intent.putExtra("group_id", resId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /**
     * 添加信息
     *
     * @param intent 意图
     * @param text 信息
     */
    public static void putText(Intent intent, String text) {
        // Must be called before the intent is started, since onCreate copies the extras to the
        // fragment once. Calling it again replaces the previous text.
        intent.putExtra("text", text);
    }
}
