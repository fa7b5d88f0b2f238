/*
 * Abstract binding that exposes four views of one layout, a GridView, a RelativeLayout, a
 * SwipeRefreshLayout and a TextView, as public final fields set once by the protected constructor.
 */
package com.pelnemex.watermark.binding;

import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class GridLayoutBinding extends ViewDataBinding {
  public final GridView gridView;
  public final RelativeLayout contentLayout;
  public final SwipeRefreshLayout refreshLayout;
  public final TextView doneText;

  /**
   * A subclass supplies the views in exactly this order after the binding component, root and
   * observed-field count.
   */
  protected GridLayoutBinding(android.databinding.DataBindingComponent bindingComponent, View root, int localFieldCount,
      GridView gridView, RelativeLayout contentLayout, SwipeRefreshLayout refreshLayout,
      TextView doneText) {
    super(bindingComponent, root, localFieldCount);
    this.gridView = gridView;
    this.contentLayout = contentLayout;
    this.refreshLayout = refreshLayout;
    this.doneText = doneText;
  }

}
