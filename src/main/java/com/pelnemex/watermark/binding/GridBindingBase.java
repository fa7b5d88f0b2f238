/*
 * Holds the grid screen's grid, bottom bar, container and two buttons as public final fields, set
 * once by the subclass constructor.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class GridBindingBase extends ViewDataBinding {

    public final GridView gridView;

    public final LinearLayout bottomLayout;

    public final RelativeLayout container;

    /**
     * Filled from slot 5, the tv_back view, by GridBinding.
     */
    public final TextView backButton;

    /**
     * Filled from slot 4, the tv_save view.
     */
    public final TextView saveButton;

    protected GridBindingBase(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, GridView gridView, LinearLayout bottomLayout, RelativeLayout container, TextView backButton, TextView saveButton) {
        // GridBinding passes 0, so no observable fields are tracked.
        super(_bindingComponent, _root, _localFieldCount);
        this.gridView = gridView;
        this.bottomLayout = bottomLayout;
        this.container = container;
        this.backButton = backButton;
        this.saveButton = saveButton;
    }
}
