/*
 * Converts density-independent pixels to pixels using the display density, rounded to the nearest
 * whole pixel; 10 dp at density 1.5 gives 15 px.
 */
package com.pelnemex.watermark.ui.util;

import android.content.Context;

public class DensityUtil {
    /** dp converted to whole pixels for the context's display. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
