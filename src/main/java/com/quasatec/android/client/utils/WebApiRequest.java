/*
 * Lazily created, process-wide holder of one Volley RequestQueue; every call site shares it
 * through getInstance.
 */
package com.quasatec.android.client.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue that all web API calls go through.
 */
public class WebApiRequest {

    private static WebApiRequest instance;
    private final RequestQueue requestQueue;

    private WebApiRequest(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an Activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized WebApiRequest getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; the context passed in later calls is
            // ignored.
            instance = new WebApiRequest(context);
        }
        return instance;
    }

    /** Tags the request and queues it. */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // The tag lets a group of requests be cancelled together with RequestQueue.cancelAll.
        req.setTag(tag);
        requestQueue.add(req);
    }
}
