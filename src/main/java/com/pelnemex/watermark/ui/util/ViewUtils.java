/*
 * Builds measure specs from the view's layout params and measures the view, so its size can be
 * read before it is attached or laid out.
 */
package com.pelnemex.watermark.ui.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * View helpers.
 */
public class ViewUtils {

    /** Measures a view that is not laid out yet, so getMeasuredWidth/Height give its natural size. */
    public static void measureView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Only a positive fixed size becomes EXACTLY. match_parent and wrap_content are negative
        // and stay UNSPECIFIED, so a 200 px width measures at 200, while wrap_content measures at
        // its content size.
        if (params != null && params.width > 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY);
        }
        if (params != null && params.height > 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
        }
        view.measure(widthSpec, heightSpec);
    }
}
