/*
 * Abstract receiver for per-frame encode results and progress; cancelled is a public flag that
 * WaterMarkManager clears before each run.
 */
package com.pelnemex.libwatermark.callback;

import com.pelnemex.libwatermark.bean.WaterMarkModel;

public abstract class EncodeCallback {
    public boolean cancelled = false;

    public abstract void onFrameEncoded(int index, WaterMarkModel model, int errorCode);

    /**
     * 进度
     */
    public abstract void onProgress(float percent, WaterMarkModel model);
}
