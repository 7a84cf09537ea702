package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ViewImagesFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 查看图片的activity
 *
 */
public class ViewImages extends MGBaseFragmentActivity {

    /**
     * create view message images Intent
     *
     * @param context       context
     * @param messageId msg id
     * @param index     图片的索引
     * @return messageId 对应的图片
     */
    public static Intent createMessageIntent(Context context, String messageId, int index) {
        // Type 1 shows the images of one message; curr_index picks the starting image.
        Intent intent =  new Intent(context, ViewImages.class)
                .putExtra("type", 1)
                .putExtra("msg_id", messageId).putExtra("curr_index", index);
        withTitleBarStrategy(intent);
        return intent;
    }

    /**
     * create view session images Intent
     *
     * @param context     context
     * @param sessionType    session type
     * @param withUserId     对方用户ID
     * @param sessionId      会话ID
     * @param currMessageId  当前消息的ID
     * @return 查看sessionId下的图片
     */
    public static Intent createSessionIntent(Context context, String sessionType, String withUserId, String sessionId, String currMessageId) {
        // Type 2 shows the images of a chat session, starting at currMessageId.
        Intent intent =  new Intent(context, ViewImages.class)
                .putExtra("type", 2)
                .putExtra("im_session_type", sessionType)
                .putExtra("with_user_id", withUserId)
                .putExtra("im_session_id", sessionId)
                .putExtra("im_curr_msg_id", currMessageId);
        withTitleBarStrategy(intent);
        return intent;
    }

    /**
     * create view session images Intent
     *
     * @param context            context
     * @param images             图片集合
     * @param currImageLocalPath 当前图片索引
     * @return 查看images下的图片
     */
    public static Intent createImagesIntent(Context context, ArrayList<ViewImagesFragment.Image> images, int currImageLocalPath) {
        // No type extra is set; the images are passed directly. The int argument is stored under
        // curr_index, the same key createMessageIntent uses.
        Intent intent =  new Intent(context, ViewImages.class)
                .putParcelableArrayListExtra("images", images)
                .putExtra("curr_index", currImageLocalPath);
        withTitleBarStrategy(intent);
        return intent;
    }

    /**
     * 显示图片的index
     *
     * @param intent 原始intent
     * @return 增加了显示图片index的intent
     */
    public static Intent withShowIndexBar(Intent intent) {
        // Optional flags; add them to an intent from one of the factories before launching.
        intent.putExtra("show_index_bar", true);
        return intent;
    }

    /**
     * 是否能保存图片
     *
     * @param intent 原始intent
     * @param saveEnabled 是否能保存图片
     * @return  增加了是否能保存图片的intent
     */
    public static Intent withSaveEnabled(Intent intent, boolean saveEnabled) {
        intent.putExtra("save_enabled", saveEnabled);
        return intent;
    }

    private static Intent withTitleBarStrategy(Intent intent) {
        // Every factory sets strategy 9, so all three entry points share one title bar behaviour.
        return intent.putExtra("title_bar_strategy", 9);
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish() so every way of closing uses the image viewer's exit animation
        // instead of the default.
        overridePendingTransition(R.anim.view_images_open_exit, R.anim.view_images_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, ViewImagesFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
