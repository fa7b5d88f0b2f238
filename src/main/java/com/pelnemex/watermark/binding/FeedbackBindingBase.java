/*
 * Keeps the feedback screen's content and email inputs and its container as public final fields
 * set by the subclass.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

public abstract class FeedbackBindingBase extends ViewDataBinding {

    public final EditText contentEdit;

    public final EditText emailEdit;

    /**
     * Untagged by FeedbackBinding once mapped.
     */
    public final RelativeLayout container;

    protected FeedbackBindingBase(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, EditText contentEdit, EditText emailEdit, RelativeLayout container) {
        // FeedbackBinding passes 0 local fields, so nothing here is observed for changes.
        super(_bindingComponent, _root, _localFieldCount);
        this.contentEdit = contentEdit;
        this.emailEdit = emailEdit;
        this.container = container;
    }
}
