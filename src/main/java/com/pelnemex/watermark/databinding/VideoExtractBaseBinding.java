/*
 * Declares the extract screen's views as public final fields, each assigned once in the
 * constructor, so code holding the binding reaches every view without a lookup. titleLayout is a
 * TitlePhotoBinding rather than a view. The class is abstract and adds no binding logic: the
 * concrete subclass resolves the views and runs the binding passes.
 */
package com.pelnemex.watermark.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Fixed view references for the extract video layout. titleLayout is the included title's own
 * binding.
 */
public abstract class VideoExtractBaseBinding extends ViewDataBinding {

    public final TitlePhotoBinding titleLayout;

    public final EditText urlEditText;

    public final TextView clearButton;

    public final TextView extractButton;

    public final LinearLayout loadingLayout;

    public final LinearLayout errorLayout;

    public final RelativeLayout videoLayout;

    public final SurfaceView surfaceView;

    public final TextView playButton;

    public final TextView saveButton;

    public final RelativeLayout downloadLayout;

    public final ProgressBar downloadProgressBar;

    public final TextView downloadProgressText;

    /**
     * The parameter order must match the casts in VideoExtractBinding.
     */
    protected VideoExtractBaseBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, TitlePhotoBinding titleLayout, EditText urlEditText, TextView clearButton, TextView extractButton, LinearLayout loadingLayout, LinearLayout errorLayout, RelativeLayout videoLayout, SurfaceView surfaceView, TextView playButton, TextView saveButton, RelativeLayout downloadLayout, ProgressBar downloadProgressBar, TextView downloadProgressText) {
        // _localFieldCount goes straight to ViewDataBinding; the subclass passes 0, so no
        // observable fields are tracked.
        super(_bindingComponent, _root, _localFieldCount);
        this.titleLayout = titleLayout;
        this.urlEditText = urlEditText;
        this.clearButton = clearButton;
        this.extractButton = extractButton;
        this.loadingLayout = loadingLayout;
        this.errorLayout = errorLayout;
        this.videoLayout = videoLayout;
        this.surfaceView = surfaceView;
        this.playButton = playButton;
        this.saveButton = saveButton;
        this.downloadLayout = downloadLayout;
        this.downloadProgressBar = downloadProgressBar;
        this.downloadProgressText = downloadProgressText;
    }
}
