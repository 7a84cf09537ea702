package com.nostra13.universalimageloader.b;

import com.nostra13.universalimageloader.a.a.a_2;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;

/**
 * Stand-in for UIL's DiskCacheUtils under the obfuscated name b.a.
 */
public final class a {

    private a() {
    }

    /** findInCache(imageUri, diskCache): the cached file, or null when the image is not cached. */
    public static File a(String imageUri, a_2 diskCache) {
        return DiskCacheUtils.findInCache(imageUri, diskCache);
    }
}
