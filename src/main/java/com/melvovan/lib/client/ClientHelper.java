/*
 * Holds the application context in a static field from init until release clears it.
 */
package com.melvovan.lib.client;

import android.content.Context;

/**
 * Stand-in for the vendor's companion-client connection, which this build cannot reach: it only
 * keeps the context between init and release.
 */
public class ClientHelper {
    private static Context context;

    public static void init(Context ctx) {
        // Storing the application context keeps no Activity alive.
        context = ctx.getApplicationContext();
    }

    public static void release(Context ctx) {
        context = null;
    }
}
