/*
 * Forwards each Universal Image Loader callback unchanged to the listener given at construction,
 * passing on the same URI, view, failure reason and bitmap.
 */
package cn.soldalix.groups.util;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 卡片图片的加载监听（UIL 的 ImageLoadingListener）：把加载事件交给列表适配器，适配器据此记下加载失败的地址。
 */
public final class AttachmentLoader implements ImageLoadingListener {

    /**
     * Receives all four callbacks. It must not be null, because every method calls it without a
     * check.
     */
    private final ImageLoadingListener target;

    public AttachmentLoader(ImageLoadingListener target) {
        this.target = target;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        target.onLoadingStarted(imageUri, view);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // The failure reason reaches the adapter as is, so it can record the failed address.
        target.onLoadingFailed(imageUri, view, failReason);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        target.onLoadingComplete(imageUri, view, bitmap);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        target.onLoadingCancelled(imageUri, view);
    }
}
