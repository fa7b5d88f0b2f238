/*
 * Runs watermark removal on the IntentService worker thread: onCreate builds one task handler, and
 * each queued intent goes to it together with the static callback, which setCallback replaces for
 * every later intent.
 */
package com.pelnemex.libwatermark.service;

import android.app.IntentService;
import android.content.Intent;

import com.pelnemex.libwatermark.callback.EncodeCallback;

public class WaterMarkService extends IntentService {

    WaterMarkTaskHandler taskHandler;
    static EncodeCallback callback;

    public WaterMarkService() {
        super("WaterMarkService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        taskHandler = new WaterMarkTaskHandler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (taskHandler != null) {
            taskHandler.handleIntent(intent, callback);
        }
    }

    public static void setCallback(EncodeCallback c) {
        callback = c;
    }
}
