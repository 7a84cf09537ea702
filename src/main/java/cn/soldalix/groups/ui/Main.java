/*
 * Home activity: it sets a content-frame layout and puts a session list fragment into it.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.jalrovo.gz.yuyan.R;

/**
 * 主界面：登录后进入的首页，显示会话列表；消息通知也打开这里
 */
public class Main extends MGBaseFragmentActivity {

    /**
     * 主界面的意图
     * @param context 上下文
     * @return 意图
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, Main.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack two lists.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, SessionListFragment.newInstance())
                    .commit();
        }
    }
}
