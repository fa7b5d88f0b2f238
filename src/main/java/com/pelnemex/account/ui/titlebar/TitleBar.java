/*
 * Looks up the shared title bar views under a root view. When the layout has a status bar
 * placeholder, it also makes the window's status bar translucent and sizes the placeholder to the
 * status bar height, so the title sits below the status bar. Callers configure the views directly
 * through the public fields.
 */
package com.pelnemex.account.ui.titlebar;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.account.R;
import com.pelnemex.common.display.StatusBarUtil;

/**
 * Description: 通用标题栏组件
 */
public class TitleBar {

    private Activity activity;
    public View statusBarView;
    public RelativeLayout titleBarLayout;
    public ImageView leftIcon;
    public TextView titleText;
    public TextView rightText;

    public static TitleBar create(View rootView) {
        return new TitleBar(rootView);
    }

    public TitleBar(View rootView) {
        // The root view's context is cast to Activity, so the layout must be inflated with an
        // activity context; any other context throws ClassCastException.
        activity = (Activity) rootView.getContext();
        statusBarView = rootView.findViewById(R.id.statusBar);
        titleBarLayout = (RelativeLayout) rootView.findViewById(R.id.rl_title_bar);
        leftIcon = (ImageView) rootView.findViewById(R.id.iv_left);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        rightText = (TextView) rootView.findViewById(R.id.tv_right);

        applyStatusBarPadding();
    }

    private void applyStatusBarPadding() {
        // The translucent status flag exists only from KitKat on. On older versions, or when the
        // layout has no statusBar view, the placeholder keeps the height its layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarView != null) {
            android.view.WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            attributes.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | attributes.flags;
            int statusHeight = StatusBarUtil.getStatusBarHeight(activity);
            statusBarView.getLayoutParams().height = statusHeight;
        }
    }
}
