/*
 * Opens a chat screen by placing a chat fragment in the content frame with the intent's extras. It
 * holds back the system back press while the content fragment reports itself ready.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ChatFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

public class Chat extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String chatUserId, String gType, String name) {
        return new Intent(context, Chat.class)
                .putExtra("chat_user_id", chatUserId)
                .putExtra("chat_type", gType)
                .putExtra("chat_user_name", name);
    }

    /**
     * Builds on newIntent, so the three base chat extras are always present. It then adds the
     * group number, avatar, session id and the from_private_msg flag.
     */
    public static Intent newIntentWithDetails(Context context, String chatUserId, String gType, String name,
                                              String avatar, String groupNumber, String sessionId, boolean isFromPrivate) {
        return newIntent(context, chatUserId, gType, name)
                .putExtra("group_number", groupNumber)
                .putExtra("chat_user_avatar", avatar)
                .putExtra("session_id", sessionId)
                .putExtra("from_private_msg", isFromPrivate);
    }

    /**
     * Default back handling runs only when ViewUtil.isContentFragmentReady returns false. When it
     * returns true, the press is consumed here and goes no further.
     */
    @Override
    public void onBackPressed() {
        if (!ViewUtil.isContentFragmentReady(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    ChatFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
