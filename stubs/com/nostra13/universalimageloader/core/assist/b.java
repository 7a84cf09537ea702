package com.nostra13.universalimageloader.core.assist;

import java.io.InputStream;

/**
 * Stand-in for UIL's FlushedInputStream under the obfuscated name core.assist.b.
 */
public class b extends FlushedInputStream {

    public b(InputStream inputStream) {
        super(inputStream);
    }
}
