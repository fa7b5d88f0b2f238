/*
 * Abstract binding that exposes twelve views of one layout as public final fields, so screens
 * reach them directly instead of searching the view tree. A subclass finds the views and hands all
 * of them to the protected constructor in a single call, which also forwards the binding
 * component, root view and observed-field count to ViewDataBinding. Each field is set once there
 * and never reassigned.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.watermark.ui.widget.cropimg.CropImageView;

public abstract class CropImageLayoutBinding extends ViewDataBinding {
  public final CropImageView cropImage;
  public final HorizontalScrollView galleryScroll;
  public final ImageView radioImage;
  public final LinearLayout batchLayout;
  public final LinearLayout galleryLayout;
  public final LinearLayout bottomLayout;
  public final LinearLayout saveLayout;
  public final RelativeLayout contentLayout;
  public final TextView addText;
  public final TextView operateText;
  public final TextView removingText;
  public final TextView saveText;

  /**
   * Parameter order is the only thing tying a view to its field: with four LinearLayout and four
   * TextView parameters, swapped arguments of one type still compile but bind the wrong view.
   */
  protected CropImageLayoutBinding(DataBindingComponent bindingComponent, View root,
      int localFieldCount, CropImageView cropImage, HorizontalScrollView galleryScroll,
      ImageView radioImage, LinearLayout batchLayout, LinearLayout galleryLayout,
      LinearLayout bottomLayout, LinearLayout saveLayout, RelativeLayout contentLayout,
      TextView addText, TextView operateText, TextView removingText, TextView saveText) {
    super(bindingComponent, root, localFieldCount);
    this.cropImage = cropImage;
    this.galleryScroll = galleryScroll;
    this.radioImage = radioImage;
    this.batchLayout = batchLayout;
    this.galleryLayout = galleryLayout;
    this.bottomLayout = bottomLayout;
    this.saveLayout = saveLayout;
    this.contentLayout = contentLayout;
    this.addText = addText;
    this.operateText = operateText;
    this.removingText = removingText;
    this.saveText = saveText;
  }

}
