/*
 * Abstract binding with a single public final field for the layout's SurfaceView, assigned once by
 * the protected constructor after it forwards the binding component, root and observed-field
 * count.
 */
package com.pelnemex.watermark.binding;

import android.databinding.ViewDataBinding;
import android.view.SurfaceView;
import android.view.View;

public abstract class PlayerLayoutBinding extends ViewDataBinding {
  public final SurfaceView surfaceView;

  protected PlayerLayoutBinding(android.databinding.DataBindingComponent bindingComponent, View root,
      int localFieldCount, SurfaceView surfaceView) {
    super(bindingComponent, root, localFieldCount);
    this.surfaceView = surfaceView;
  }

}
