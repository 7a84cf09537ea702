/*
 * Hosts a MessageReadedFragment in the content frame and passes it all intent extras unchanged; it
 * has no intent builder, so callers set the extras themselves.
 */
package cn.soldalix.groups.ui;

import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.MessageReadedFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 查看消息已读未读
 *
 */
public class ViewMessageReaded extends MGBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, MessageReadedFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
