/*
 * Singleton entry point for a watermark run. startWatermark clears the callback's cancelled flag,
 * stores the callback statically on WaterMarkService, and starts that service with the job list
 * under key_data and action 0. WaterMarkApp must already hold a Context.
 */
package com.pelnemex.libwatermark.manager;

import android.content.Intent;

import com.pelnemex.libwatermark.WaterMarkApp;
import com.pelnemex.libwatermark.callback.EncodeCallback;
import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.libwatermark.service.WaterMarkService;

import java.util.ArrayList;

public class WaterMarkManager {

    private String TAG = "WaterMarkManager";

    private WaterMarkManager() {

    }

    public static WaterMarkManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final WaterMarkManager INSTANCE = new WaterMarkManager();
    }

    public void startWatermark(ArrayList<WaterMarkModel> data, EncodeCallback callback) {
        callback.cancelled = false;

        Intent intent = new Intent(WaterMarkApp.getInstance().getContext(), WaterMarkService.class);
        intent.putParcelableArrayListExtra("key_data", data);
        intent.putExtra("key_action", 0);
        // The callback is stored before startService, so it is in place before the service is
        // asked to start.
        WaterMarkService.setCallback(callback);

        WaterMarkApp.getInstance().getContext().startService(intent);
    }
}
