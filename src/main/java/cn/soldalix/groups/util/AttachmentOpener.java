/*
 * Decides how to open a message attachment from a fragment. A local file whose length equals a
 * positive expected size opens directly: videos in VideoPlayer, other files through FileOpener.
 * Otherwise a video with a URL streams in VideoPlayer. Everything else goes to ViewFile, started
 * for a result. This includes a complete local non-video file that no app can open.
 */
package cn.soldalix.groups.util;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewFile;

import java.io.File;

/**
 * 打开消息附件：完整的本地文件直接打开（视频用播放器），否则视频在线播放、其他文件进入 ViewFile 下载查看。
 */
public final class AttachmentOpener {

    private AttachmentOpener() {
    }

    /**
     * @param attachmentUri  附件表的 Uri，ViewFile 用它更新下载状态
     * @param url            远端地址，可为 null
     * @param localPath      本地路径，可为 null
     * @param size           文件大小；本地文件大小相符时才直接打开
     * @param fixLocalStatus 交给 ViewFile.withFixLocalStatus
     * @param requestCode    ViewFile 以 startActivityForResult 启动，结果带回 local_uri 和 attachment_id
     */
    public static void open(Fragment fragment, Uri attachmentUri, String attachmentId, String url,
                            String localPath, String name, long size, boolean fixLocalStatus, int requestCode) {
        FragmentActivity activity = fragment.getActivity();
        // A detached fragment has no activity, so nothing is started.
        if (activity == null) {
            return;
        }
        File localFile = StringUtils.isBlank(localPath) ? null : new File(localPath);
        // The name decides both whether this is a video and which MIME type is used, so it falls
        // back to the local file's name.
        if (StringUtils.isBlank(name) && localFile != null) {
            name = localFile.getName();
        }
        boolean video = !StringUtils.isBlank(name) && Utility.isVideoFile(name);
        // Requiring size > 0 means an unknown size of 0 never opens the local copy directly. A
        // partial file whose length differs from size also falls through to the remote branches.
        if (localFile != null && localFile.isFile() && size > 0 && size == localFile.length()) {
            if (video) {
                fragment.startActivity(VideoPlayer.createIntent(activity, attachmentUri, null,
                        localPath, name, attachmentId, false));
                return;
            }
            // When no app resolves the type, this falls through to the branches below instead of
            // returning.
            if (FileOpener.openFile(activity, localFile, FileOpener.getMimeType(name))) {
                return;
            }
        }
        if (video && !StringUtils.isBlank(url)) {
            fragment.startActivity(VideoPlayer.createIntent(activity, attachmentUri, null,
                    url, name, attachmentId, false));
        } else {
            // ViewFile gets both the URL and the local path, and the request code it needs for
            // returning local_uri and attachment_id.
            Intent intent = ViewFile.createIntent(activity, attachmentUri, attachmentId, url, localPath, name, size);
            ViewFile.withFixLocalStatus(intent, fixLocalStatus);
            fragment.startActivityForResult(intent, requestCode);
        }
    }
}
