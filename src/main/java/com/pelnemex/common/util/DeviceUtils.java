/*
 * Formats a duration for display; negative input counts as zero.
 */
package com.pelnemex.common.util;

import java.util.Locale;

public class DeviceUtils {

    /**
     * A duration in ms as "mm:ss", e.g. 75000 gives "01:15"; minutes run past 59 for long videos.
     */
    public static String formatTime(long ms) {
        long seconds = Math.max(ms, 0) / 1000;
        // e.g. 3,725,000 ms gives 3725 s, shown as "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
