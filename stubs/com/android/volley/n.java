package com.android.volley;

/**
 * Stand-in for Volley's RequestQueue under the obfuscated name the app uses (com.android.volley.n).
 * It is the served RequestQueue of Volley 1.2.1; only the obfuscated members the app calls are added.
 */
public class n extends RequestQueue {

    /** Thread pool size of Volley's default network dispatchers. */
    private static final int NETWORK_THREADS = 4;

    public n(Cache cache, Network network, f delivery) {
        super(cache, network, NETWORK_THREADS, delivery);
    }

    /** start() */
    public void a() {
        start();
    }

    /** add(request): takes any Request, the app's own request class included. */
    public <T> Request<T> a(Request<T> request) {
        return add(request);
    }
}
