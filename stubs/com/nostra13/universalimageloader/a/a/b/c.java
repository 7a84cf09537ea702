package com.nostra13.universalimageloader.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

/**
 * Stand-in for UIL's Md5FileNameGenerator under the obfuscated name a.a.b.c. a(uri) is the
 * obfuscated generate(uri); UIL's calls to generate go through a, so a subclass overriding a is
 * used by the disk cache too.
 */
public class c extends Md5FileNameGenerator {

    /** generate(imageUri) */
    public String a(String imageUri) {
        return super.generate(imageUri);
    }

    @Override
    public String generate(String imageUri) {
        return a(imageUri);
    }
}
