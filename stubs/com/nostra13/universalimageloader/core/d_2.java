package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

/**
 * Stand-in for UIL's ImageLoader under the obfuscated name core.d (written d_2, as a package
 * core.d exists too). It is the served ImageLoader of UIL 1.9.5, built by the app itself; only the
 * obfuscated members the app calls are added, each handing on to ImageLoader.
 */
public class d_2 extends ImageLoader {

    /** displayImage(uri, imageView, options) */
    public void a(String uri, ImageView imageView, DisplayImageOptions options) {
        displayImage(uri, imageView, options);
    }

    /** displayImage(uri, imageView, options, listener) */
    public void a(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
        displayImage(uri, imageView, options, listener);
    }

    /** loadImage(uri, options, listener) */
    public void a(String uri, DisplayImageOptions options, ImageLoadingListener listener) {
        loadImage(uri, options, listener);
    }

    /** loadImageSync(uri, targetSize, options) */
    public Bitmap a(String uri, ImageSize targetSize, DisplayImageOptions options) {
        return loadImageSync(uri, targetSize, options);
    }

    /** cancelDisplayTask(imageAware) */
    public void a(ImageAware imageAware) {
        cancelDisplayTask(imageAware);
    }

    /** cancelDisplayTask(imageView) */
    public void a(ImageView imageView) {
        cancelDisplayTask(imageView);
    }

    /**
     * Builder.syncLoading(true), which UIL keeps to its own package: options built so load and
     * display run on the calling thread, as ImageLoader.loadImageSync builds them.
     */
    public static DisplayImageOptions.Builder syncLoading(DisplayImageOptions.Builder builder) {
        return builder.syncLoading(true);
    }

    /** Removes the image of the uri from the memory cache (every size) and the disk cache. */
    public void a(String uri) {
        MemoryCacheUtils.removeFromCache(uri, getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, getDiskCache());
    }
}
