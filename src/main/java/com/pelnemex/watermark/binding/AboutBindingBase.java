/*
 * Exposes the about screen's views as public final fields, filled once by the subclass constructor
 * after the runtime has found them.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class AboutBindingBase extends ViewDataBinding {

    public final ImageView logoImage;

    /**
     * Its tag is cleared by AboutBinding after mapping.
     */
    public final RelativeLayout layoutContainer;

    public final TextView copyrightText;

    public final TextView termsPolicyText;

    public final TextView termsServiceText;

    /**
     * Filled from the view with id tv_version_name.
     */
    public final TextView versionText;

    protected AboutBindingBase(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ImageView logoImage, RelativeLayout layoutContainer, TextView copyrightText, TextView termsPolicyText, TextView termsServiceText, TextView versionText) {
        // _localFieldCount is how many observable fields the runtime tracks; AboutBinding passes
        // 0.
        super(_bindingComponent, _root, _localFieldCount);
        this.logoImage = logoImage;
        this.layoutContainer = layoutContainer;
        this.copyrightText = copyrightText;
        this.termsPolicyText = termsPolicyText;
        this.termsServiceText = termsServiceText;
        this.versionText = versionText;
    }
}
