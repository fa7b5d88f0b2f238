/*
 * Mutable row state for a batch list: the watermark job is fixed at construction, while progress
 * and state are overwritten as the run reports.
 */
package com.pelnemex.watermark.ui.model;

import com.pelnemex.libwatermark.bean.WaterMarkModel;

/**
 * One item of a batch run: its watermark job, the last progress (0-100) and the result state
 * that the run reported (1 done, below 0 an error, 1000 not run; 0 before the run). The state is
 * written with setState and read back with getState.
 */
public class BatchItemModel {
    private final WaterMarkModel waterMarkModel;
    private float progress;
    private int state;

    public BatchItemModel(WaterMarkModel waterMarkModel) {
        this.waterMarkModel = waterMarkModel;
    }

    public WaterMarkModel getWaterMarkModel() {
        return waterMarkModel;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Stored as given, with no clamping to 0-100.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getState() {
        return state;
    }

    /**
     * The value is not checked, so codes other than the ones listed are kept as well.
     */
    public void setState(int state) {
        this.state = state;
    }
}
