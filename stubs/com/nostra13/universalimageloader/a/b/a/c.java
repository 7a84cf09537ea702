package com.nostra13.universalimageloader.a.b.a;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

/**
 * Stand-in for UIL's LruMemoryCache under the obfuscated name a.b.a.c: a memory cache of at most
 * maxSize bytes of bitmaps.
 */
public class c extends LruMemoryCache {

    public c(int maxSize) {
        super(maxSize);
    }
}
