package com.android.volley;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the obfuscated com.android.volley.f, the response delivery handed to the request
 * queue: Volley's ExecutorDelivery posting responses and errors on the main thread.
 */
public class f extends ExecutorDelivery {

    public f() {
        super(new Handler(Looper.getMainLooper()));
    }
}
