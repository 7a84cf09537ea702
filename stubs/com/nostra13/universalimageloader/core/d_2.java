package com.nostra13.universalimageloader.core;

import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

/**
 * Stand-in for UIL's ImageLoader under the obfuscated name core.d (written d_2, as a package
 * core.d existed too). It is the served ImageLoader of UIL 1.9.5, built by the app itself, as
 * ImageLoader's constructor is protected; callers use ImageLoader's own members, plus the two below.
 */
public class d_2 extends ImageLoader {

    /**
     * Builder.syncLoading(true), which UIL keeps to its own package: options built so load and
     * display run on the calling thread, as ImageLoader.loadImageSync builds them.
     */
    public static DisplayImageOptions.Builder syncLoading(DisplayImageOptions.Builder builder) {
        return builder.syncLoading(true);
    }

    /** Removes the image of the uri from the memory cache (every size) and the disk cache. */
    public void removeFromCache(String uri) {
        MemoryCacheUtils.removeFromCache(uri, getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, getDiskCache());
    }
}
