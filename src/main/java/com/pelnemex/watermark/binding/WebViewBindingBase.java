/*
 * Holds a web view, its progress bar and their container as public final fields set once by the
 * subclass constructor.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelnemex.common.widget.FixedWebView;

public abstract class WebViewBindingBase extends ViewDataBinding {

    public final FixedWebView webView;

    public final ProgressBar progressBar;

    /**
     * Slot 1 of the layout, untagged by WebViewBinding.
     */
    public final RelativeLayout container;

    protected WebViewBindingBase(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, FixedWebView webView, ProgressBar progressBar, RelativeLayout container) {
        // WebViewBinding passes 0, so no observable fields are tracked.
        super(_bindingComponent, _root, _localFieldCount);
        this.webView = webView;
        this.progressBar = progressBar;
        this.container = container;
    }
}
