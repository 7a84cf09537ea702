package com.android.volley;

import java.util.Collections;

/**
 * Stand-in for the obfuscated com.android.volley.l: Volley's NetworkResponse built from a status
 * code alone (no body, no headers), so it can be handed to VolleyError and its subclasses.
 */
public class l extends NetworkResponse {

    public l(int statusCode) {
        super(statusCode, new byte[0], Collections.<String, String>emptyMap(), false);
    }
}
