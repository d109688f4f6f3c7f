/*
 * Holds one process-wide Volley request queue, created on first use.
 */
package com.jaltelor.meetpdc.networking;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyQueueProvider {
    private static VolleyQueueProvider instance;
    private RequestQueue queue;

    private VolleyQueueProvider(Context context) {
        // Uses the application context, so the queue does not keep the caller, such as an
        // activity, alive.
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so concurrent first calls build a single instance; later calls ignore their
     * context.
     */
    public static synchronized VolleyQueueProvider getInstance(Context context) {
        if (instance == null)
            instance = new VolleyQueueProvider(context);
        return instance;
    }

    public RequestQueue getQueue() {
        return queue;
    }
}
