package com.android.volley.a;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;

/**
 * Stand-in for the obfuscated com.android.volley.a.a: Volley's BasicNetwork over an HttpStack.
 */
public class a extends BasicNetwork {

    @SuppressWarnings("deprecation")
    public a(HttpStack stack) {
        super(stack);
    }
}
