package com.nostra13.universalimageloader.a.a;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for UIL's DiskCache under the obfuscated name a.a.a (written a_2, as a package a.a.a
 * exists too): a DiskCache handing every call on to the loader's disk cache, plus the obfuscated
 * a(uri) the app calls.
 */
public class a_2 implements DiskCache {

    private final DiskCache cache;

    public a_2(DiskCache cache) {
        this.cache = cache;
    }

    /** get(uri): the file the image of the uri is (or would be) cached in. */
    public File a(String imageUri) {
        return cache.get(imageUri);
    }

    @Override
    public File getDirectory() {
        return cache.getDirectory();
    }

    @Override
    public File get(String imageUri) {
        return cache.get(imageUri);
    }

    @Override
    public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
        return cache.save(imageUri, imageStream, listener);
    }

    @Override
    public boolean save(String imageUri, Bitmap bitmap) throws IOException {
        return cache.save(imageUri, bitmap);
    }

    @Override
    public boolean remove(String imageUri) {
        return cache.remove(imageUri);
    }

    @Override
    public void close() {
        cache.close();
    }

    @Override
    public void clear() {
        cache.clear();
    }
}
