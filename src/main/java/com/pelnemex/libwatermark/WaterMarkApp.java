/*
 * Process-wide singleton, created on first getInstance, that holds the Android Context;
 * WaterMarkManager reads it to start the service, so setContext must be called first.
 */
package com.pelnemex.libwatermark;

import android.content.Context;

public class WaterMarkApp {

    private String TAG = "WaterMarkManagerApp";

    private WaterMarkApp() {

    }

    private Context context;

    public static WaterMarkApp getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final WaterMarkApp INSTANCE = new WaterMarkApp();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext(){
        return context;
    }
}
