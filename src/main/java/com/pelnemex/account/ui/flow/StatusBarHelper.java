/*
 * Sets status bar flags on an activity's window, guarding each one by the API level that
 * introduced it.
 */
package com.pelnemex.account.ui.flow;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Lays the account screens under a translucent status bar; with lightBar the bar's icons turn dark
 * so they stay readable on the white title bars.
 */
public class StatusBarHelper {

    public static void setStatusBar(Activity activity, boolean lightBar) {
        // Translucent status needs API 19; the content then draws behind the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (lightBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // OR-ing keeps the flags already set on the decor view. The light bar flag needs API
            // 23, so older devices keep light icons.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Same as setStatusBar.
     */
    public static void initStatusBar(Activity activity, boolean lightBar) {
        setStatusBar(activity, lightBar);
    }
}
