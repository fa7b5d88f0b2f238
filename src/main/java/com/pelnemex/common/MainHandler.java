/*
 * Shares one Handler bound to the main looper and created when the class loads, so code on any
 * thread can post work to the UI thread. handleMessage adds no handling of its own.
 */
package com.pelnemex.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Main handle for UI update
 *
 */

public class MainHandler {

    static private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    static public Handler getMainHandler() {
        return mainHandler;
    }
}
