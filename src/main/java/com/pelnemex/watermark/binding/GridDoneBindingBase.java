/*
 * Holds the grid, container, refresh layout and done button of a grid screen as public final
 * fields assigned once by the subclass.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class GridDoneBindingBase extends ViewDataBinding {

    public final GridView gridView;

    public final RelativeLayout container;

    /**
     * Filled from slot 2, the srl_content view.
     */
    public final SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Filled from slot 4, tv_done.
     */
    public final TextView doneButton;

    protected GridDoneBindingBase(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, GridView gridView, RelativeLayout container, SwipeRefreshLayout swipeRefreshLayout, TextView doneButton) {
        // GridDoneBinding passes 0 local fields, so no observable data is tracked.
        super(_bindingComponent, _root, _localFieldCount);
        this.gridView = gridView;
        this.container = container;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.doneButton = doneButton;
    }
}
