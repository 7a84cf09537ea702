package cn.soldalix.groups.util;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 卡片图片的加载监听（UIL 的 core.d.a）：把加载事件交给列表适配器，适配器据此记下加载失败的地址。
 */
public final class AttachmentLoader implements com.nostra13.universalimageloader.core.d.a {

    private final ImageLoadingListener target;

    public AttachmentLoader(ImageLoadingListener target) {
        this.target = target;
    }

    @Override
    public void a_(String imageUri, View view) {
        target.onLoadingStarted(imageUri, view);
    }

    @Override
    public void a(String imageUri, View view, FailReason failReason) {
        target.onLoadingFailed(imageUri, view, failReason);
    }

    @Override
    public void a(String imageUri, View view, Bitmap bitmap) {
        target.onLoadingComplete(imageUri, view, bitmap);
    }

    @Override
    public void b(String imageUri, View view) {
        target.onLoadingCancelled(imageUri, view);
    }
}
