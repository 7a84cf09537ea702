package com.nostra13.universalimageloader.a.a.a;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;

/**
 * Stand-in for UIL's UnlimitedDiskCache under the obfuscated name a.a.a.d: an unlimited disk cache
 * in the given folder, naming its files with the given generator.
 */
public class d extends UnlimitedDiskCache {

    public d(File cacheDir, FileNameGenerator fileNameGenerator) {
        super(cacheDir, null, fileNameGenerator);
    }
}
