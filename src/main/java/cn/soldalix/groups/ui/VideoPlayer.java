package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.VideoPlayerFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 视频播放
 *
 */
public class VideoPlayer extends MGBaseFragmentActivity {

    /**
     * 创建自定义的播放视屏的Intent
     *
     * @param context      上下文
     * @param uri          视屏的地址
     * @param type         群组应用类型
     * @param path         本地视屏地址
     * @param title        视屏名称
     * @param attachmentId 附件ID
     * @return 自定义的播放视屏的Intent
     */
    public static Intent createIntent(Context context, Uri uri, String type, String path, String title, String attachmentId, boolean syncPlayTime) {
        // Every extra, including null ones, reaches VideoPlayerFragment unchanged through
        // getExtras in onCreate. syncPlayTime is always stored.
        Intent intent = new Intent(context, VideoPlayer.class);
        intent.putExtra("path", path);
        intent.putExtra("title", title);
        intent.putExtra("attachment_id", attachmentId);
        intent.putExtra("sync_play_time", syncPlayTime);
        intent.putExtra("attachment_uri", uri);
        intent.putExtra("appType", type);
        return intent;
    }

    /**
     * 根据本地视屏地址和名称创建播放视屏的Intent
     *
     * @param context 上下文
     * @param path    视频地址
     * @param title   视频文件名称
     * @return 根据本地视屏地址和名称创建播放视屏的Intent
     */
    public static Intent createPathIntent(Context context, String path, String title) {
        // Local-file variant: no uri, attachment id or app type is set, and sync_play_time stays
        // absent.
        Intent intent = new Intent(context, VideoPlayer.class);
        intent.putExtra("path", path);
        intent.putExtra("title", title);
        return intent;
    }

    /**
     * 保存播放视频在线地址到Intent
     *
     * @param intent intent
     * @param url    播放视频在线地址
     */
    public static void putExtraUrl(Intent intent, String url) {
        // Call before launching; the fragment only sees extras present when the activity is
        // created.
        intent.putExtra("extra_url", url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment gets the launching intent's extras as its arguments.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, VideoPlayerFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
