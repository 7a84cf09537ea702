package com.android.volley.a;

import com.android.volley.toolbox.HttpClientStack;

import org.apache.http.client.HttpClient;

/**
 * Stand-in for the obfuscated com.android.volley.a.e: Volley's HttpClientStack over an Apache
 * HttpClient.
 */
public class e extends HttpClientStack {

    @SuppressWarnings("deprecation")
    public e(HttpClient client) {
        super(client);
    }
}
