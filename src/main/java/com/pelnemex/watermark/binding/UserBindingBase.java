/*
 * Holds the user screen's views as public final fields, set once by the subclass constructor after
 * the runtime has located them; the header layout is not among them.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.watermark.ui.widget.CircleImageView;

public abstract class UserBindingBase extends ViewDataBinding {

    /**
     * A plain View from slot 4, the anchor id.
     */
    public final View anchor;

    /**
     * Filled from slot 7, iv_user_portrait.
     */
    public final CircleImageView portraitImage;

    public final ImageView vipMarkImage;

    public final RelativeLayout bottomLayout;

    public final RelativeLayout container;

    public final TextView userNameText;

    /**
     * From slot 10, tv_vip_hint.
     */
    public final TextView vipHintText;

    /**
     * From slot 6, tv_vip_life.
     */
    public final TextView vipLifeText;

    /**
     * From slot 5, tv_vip_year.
     */
    public final TextView vipYearText;

    protected UserBindingBase(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, View anchor, CircleImageView portraitImage, ImageView vipMarkImage, RelativeLayout bottomLayout, RelativeLayout container, TextView userNameText, TextView vipHintText, TextView vipLifeText, TextView vipYearText) {
        // UserBinding passes 0 local fields, so nothing is observed.
        super(_bindingComponent, _root, _localFieldCount);
        this.anchor = anchor;
        this.portraitImage = portraitImage;
        this.vipMarkImage = vipMarkImage;
        this.bottomLayout = bottomLayout;
        this.container = container;
        this.userNameText = userNameText;
        this.vipHintText = vipHintText;
        this.vipLifeText = vipLifeText;
        this.vipYearText = vipYearText;
    }
}
