package com.nostra13.universalimageloader.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;

import java.util.Collection;

/**
 * Stand-in for UIL's MemoryCache under the obfuscated name a.b.c: a MemoryCache handing every call
 * on to the loader's memory cache, plus the obfuscated a(key) the app calls.
 */
public class c implements MemoryCache {

    private final MemoryCache cache;

    public c(MemoryCache cache) {
        this.cache = cache;
    }

    /** get(key) */
    public Bitmap a(String key) {
        return cache.get(key);
    }

    @Override
    public boolean put(String key, Bitmap value) {
        return cache.put(key, value);
    }

    @Override
    public Bitmap get(String key) {
        return cache.get(key);
    }

    @Override
    public Bitmap remove(String key) {
        return cache.remove(key);
    }

    @Override
    public Collection<String> keys() {
        return cache.keys();
    }

    @Override
    public void clear() {
        cache.clear();
    }
}
