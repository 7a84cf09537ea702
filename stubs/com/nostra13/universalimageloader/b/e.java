package com.nostra13.universalimageloader.b;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

/**
 * Stand-in for UIL's MemoryCacheUtils under the obfuscated name b.e.
 */
public final class e {

    private e() {
    }

    /** generateKey(imageUri, targetSize): the memory cache key of the image at that size. */
    public static String a(String imageUri, ImageSize targetSize) {
        return MemoryCacheUtils.generateKey(imageUri, targetSize);
    }
}
