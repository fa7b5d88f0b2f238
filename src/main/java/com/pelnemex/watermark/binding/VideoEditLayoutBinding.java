/*
 * Abstract binding that exposes sixteen views of one layout, among them a CropSurfaceView, a
 * SeekBar and a HorizontalScrollView, as public final fields. The protected constructor forwards
 * the binding component, root and observed-field count to ViewDataBinding, then takes every view
 * and assigns each field exactly once, so all views must exist when the binding is built.
 */
package com.pelnemex.watermark.binding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnemex.watermark.ui.widget.cropimg.CropSurfaceView;

public abstract class VideoEditLayoutBinding extends ViewDataBinding {
  public final CropSurfaceView cropSurface;
  public final HorizontalScrollView galleryScroll;
  public final ImageView playImage;
  public final ImageView radioImage;
  public final LinearLayout batchLayout;
  public final LinearLayout galleryLayout;
  public final LinearLayout bottomLayout;
  public final RelativeLayout controlBarLayout;
  public final LinearLayout saveLayout;
  public final RelativeLayout contentLayout;
  public final SeekBar seekBar;
  public final TextView addText;
  public final TextView endTimeText;
  public final TextView operateText;
  public final TextView saveText;
  public final TextView startTimeText;

  /**
   * Four LinearLayout, two ImageView, two RelativeLayout and five TextView parameters mean order
   * alone keeps each view in the right field; controlBarLayout and contentLayout are both
   * RelativeLayouts although they are not adjacent.
   */
  protected VideoEditLayoutBinding(android.databinding.DataBindingComponent bindingComponent, View root,
      int localFieldCount, CropSurfaceView cropSurface, HorizontalScrollView galleryScroll,
      ImageView playImage, ImageView radioImage, LinearLayout batchLayout,
      LinearLayout galleryLayout, LinearLayout bottomLayout, RelativeLayout controlBarLayout,
      LinearLayout saveLayout, RelativeLayout contentLayout, SeekBar seekBar, TextView addText,
      TextView endTimeText, TextView operateText, TextView saveText, TextView startTimeText) {
    super(bindingComponent, root, localFieldCount);
    this.cropSurface = cropSurface;
    this.galleryScroll = galleryScroll;
    this.playImage = playImage;
    this.radioImage = radioImage;
    this.batchLayout = batchLayout;
    this.galleryLayout = galleryLayout;
    this.bottomLayout = bottomLayout;
    this.controlBarLayout = controlBarLayout;
    this.saveLayout = saveLayout;
    this.contentLayout = contentLayout;
    this.seekBar = seekBar;
    this.addText = addText;
    this.endTimeText = endTimeText;
    this.operateText = operateText;
    this.saveText = saveText;
    this.startTimeText = startTimeText;
  }

}
