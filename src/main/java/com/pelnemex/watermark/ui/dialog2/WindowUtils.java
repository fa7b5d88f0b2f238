/*
 * Stretches a dialog window to the full pixel width of the activity's default display (1080 px on
 * a 1080-wide screen), skipping null or finishing activities and null windows, and printing rather
 * than rethrowing any exception from the window calls.
 */
package com.pelnemex.watermark.ui.dialog2;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class WindowUtils {
    public static void fitWindowWidth(Activity activity, Window window) {
        if (activity == null || activity.isFinishing() || window == null) {
            return;
        }
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = size.x;
            window.setAttributes(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
