/*
 * Stand-in for FlycoDialog's BasePopup (the library is not served by Maven Central), written for
 * this project with the members its popups call: a BaseDialog whose content is built at once
 * by onCreatePopupView and that is placed against an anchor view, at the anchor's bottom or top
 * edge (gravity), moved by an offset in dp, with or without dimming behind it.
 */
package com.flyco.dialog.widget.popup.base;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.flyco.dialog.widget.base.BaseDialog;

public abstract class BasePopup<T extends BasePopup<T>> extends BaseDialog<T> {
    protected View mAnchorView;
    protected int mGravity = Gravity.BOTTOM;
    protected float mOffsetX;
    protected float mOffsetY;
    private boolean mDimEnabled = true;
    private final View mPopupView;

    public BasePopup(Context context) {
        super(context);
        mPopupView = onCreatePopupView();
    }

    /** The popup's content; built in the constructor. */
    public abstract View onCreatePopupView();

    @Override
    public View onCreateView() {
        return mPopupView;
    }

    @SuppressWarnings("unchecked")
    public T anchorView(View anchorView) {
        mAnchorView = anchorView;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T offset(float offsetX, float offsetY) {
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        return (T) this;
    }

    /** Gravity.TOP or Gravity.BOTTOM: the edge of the anchor the popup sits against. */
    @SuppressWarnings("unchecked")
    public T gravity(int gravity) {
        mGravity = gravity;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T dimEnabled(boolean dimEnabled) {
        mDimEnabled = dimEnabled;
        return (T) this;
    }

    @Override
    protected void onStart() {
        Window window = getWindow();
        if (!mDimEnabled) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        if (mAnchorView != null) {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            int[] location = new int[2];
            mAnchorView.getLocationOnScreen(location);
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = location[0] + (int) (mOffsetX * metrics.density);
            if (mGravity == Gravity.TOP) {
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.y = location[1] + (int) (mOffsetY * metrics.density);
            } else {
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                int bottom = location[1] + mAnchorView.getHeight();
                params.y = Math.max(0, metrics.heightPixels - bottom - (int) (mOffsetY * metrics.density));
            }
            window.setAttributes(params);
        }
        super.onStart();
    }
}
