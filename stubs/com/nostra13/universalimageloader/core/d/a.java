package com.nostra13.universalimageloader.core.d;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Stand-in for UIL's ImageLoadingListener under the obfuscated name core.d.a. It is the served
 * ImageLoadingListener, so it can be handed to ImageLoader; an implementation overrides either
 * the obfuscated callbacks (a_, a, a, b) or the real ones (onLoading...). The real callbacks,
 * which UIL calls, hand on to the obfuscated ones.
 */
public interface a extends ImageLoadingListener {

    /** onLoadingStarted */
    default void a_(String imageUri, View view) {
    }

    /** onLoadingFailed */
    default void a(String imageUri, View view, FailReason failReason) {
    }

    /** onLoadingComplete */
    default void a(String imageUri, View view, Bitmap loadedImage) {
    }

    /** onLoadingCancelled */
    default void b(String imageUri, View view) {
    }

    @Override
    default void onLoadingStarted(String imageUri, View view) {
        a_(imageUri, view);
    }

    @Override
    default void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        a(imageUri, view, failReason);
    }

    @Override
    default void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        a(imageUri, view, loadedImage);
    }

    @Override
    default void onLoadingCancelled(String imageUri, View view) {
        b(imageUri, view);
    }
}
