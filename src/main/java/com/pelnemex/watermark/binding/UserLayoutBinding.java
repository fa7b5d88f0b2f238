/*
 * Abstract binding for a layout of fourteen views plus two bound variables, a click handler and a
 * state object. The views are public final fields set once by the protected constructor. The
 * variables live in protected fields that only the abstract setters fill, so the subclass decides
 * whether a new value marks the binding dirty and triggers a rebind.
 */
package com.pelnemex.watermark.binding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.watermark.ui.activity.UserActivity;
import com.pelnemex.watermark.ui.widget.CircleImageView;
import com.pelnemex.watermark.ui.widget.TextViewPlus;
import com.pelnemex.watermark.viewmodel.user.UserState;

public abstract class UserLayoutBinding extends ViewDataBinding {
  public final CircleImageView avatarImage;
  public final ImageView vipMarkImage;
  public final LinearLayout addQqLayout;
  public final RelativeLayout buyLayout;
  public final RelativeLayout goodLayout;
  public final RelativeLayout aboutLayout;
  public final RelativeLayout feedbackLayout;
  public final RelativeLayout headerLayout;
  public final TextViewPlus aboutText;
  public final TextView addQqText;
  public final TextViewPlus buyText;
  public final TextViewPlus feedbackText;
  public final TextViewPlus goodText;
  public final TextView userNameText;
  /**
   * Read by the subclass when it rebinds listeners; a null handler there means the listeners are
   * removed.
   */
  protected UserActivity.ClickHandler mHandler;
  protected UserState mViewModel;

  /**
   * Five RelativeLayout and four TextViewPlus parameters sit side by side, so order alone decides
   * which view lands in which field.
   */
  protected UserLayoutBinding(android.databinding.DataBindingComponent bindingComponent, View root,
      int localFieldCount, CircleImageView avatarImage, ImageView vipMarkImage,
      LinearLayout addQqLayout, RelativeLayout buyLayout, RelativeLayout goodLayout,
      RelativeLayout aboutLayout, RelativeLayout feedbackLayout, RelativeLayout headerLayout,
      TextViewPlus aboutText, TextView addQqText, TextViewPlus buyText,
      TextViewPlus feedbackText, TextViewPlus goodText, TextView userNameText) {
    super(bindingComponent, root, localFieldCount);
    this.avatarImage = avatarImage;
    this.vipMarkImage = vipMarkImage;
    this.addQqLayout = addQqLayout;
    this.buyLayout = buyLayout;
    this.goodLayout = goodLayout;
    this.aboutLayout = aboutLayout;
    this.feedbackLayout = feedbackLayout;
    this.headerLayout = headerLayout;
    this.aboutText = aboutText;
    this.addQqText = addQqText;
    this.buyText = buyText;
    this.feedbackText = feedbackText;
    this.goodText = goodText;
    this.userNameText = userNameText;
  }
  /**
   * The implementation here stores the handler in mHandler and schedules a rebind that reinstalls
   * the click listeners.
   */
  public abstract void setHandler(UserActivity.ClickHandler handler);

  /**
   * The implementation here only stores the value in mViewModel.
   */
  public abstract void setViewModel(UserState viewModel);

}
