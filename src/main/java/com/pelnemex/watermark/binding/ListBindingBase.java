/*
 * Holds a list screen's bottom bar, list, container and two buttons as public final fields,
 * assigned once by the subclass constructor.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class ListBindingBase extends ViewDataBinding {

    /**
     * From slot 3, ll_bottom_layout.
     */
    public final LinearLayout bottomLayout;

    public final ListView listView;

    public final RelativeLayout container;

    /**
     * Filled from slot 5, tv_back.
     */
    public final TextView backButton;

    /**
     * Filled from slot 4, tv_save.
     */
    public final TextView saveButton;

    protected ListBindingBase(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, LinearLayout bottomLayout, ListView listView, RelativeLayout container, TextView backButton, TextView saveButton) {
        // ListBinding passes 0, so the runtime tracks no observable fields.
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomLayout = bottomLayout;
        this.listView = listView;
        this.container = container;
        this.backButton = backButton;
        this.saveButton = saveButton;
    }
}
