/*
 * Holds a list, its container and its refresh layout as public final fields set once by the
 * subclass constructor.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

public abstract class ListRefreshBindingBase extends ViewDataBinding {

    /**
     * Filled from slot 3, lv_list.
     */
    public final ListView listView;

    public final RelativeLayout container;

    /**
     * Filled from slot 2, srl_content.
     */
    public final SwipeRefreshLayout swipeRefreshLayout;

    protected ListRefreshBindingBase(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ListView listView, RelativeLayout container, SwipeRefreshLayout swipeRefreshLayout) {
        // ListRefreshBinding passes 0 local fields, so nothing is observed.
        super(_bindingComponent, _root, _localFieldCount);
        this.listView = listView;
        this.container = container;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }
}
