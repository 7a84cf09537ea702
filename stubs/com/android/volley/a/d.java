package com.android.volley.a;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Stand-in for the obfuscated com.android.volley.a.d: Volley's DiskBasedCache in the given folder
 * with Volley's default size. The byte argument is the obfuscator's extra parameter of the
 * one-argument constructor and carries nothing.
 */
public class d extends DiskBasedCache {

    public d(File rootDirectory, byte unused) {
        super(rootDirectory);
    }
}
