package com.nostra13.universalimageloader.core.assist;

/**
 * Stand-in for UIL's ImageSize under the obfuscated name core.assist.c.
 */
public class c extends ImageSize {

    public c(int width, int height) {
        super(width, height);
    }
}
