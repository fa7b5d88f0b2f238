/*
 * Tells whether a call comes within 1000 ms of the one before it. Every call resets the stored
 * time.
 */
package com.pelnemex.auth.util;

/**
 * 防止快速过度点击类
 *
 */

public class ClickGuard {
    private static long lastClickTime = 0;

    public static boolean isFastRepeat() {
        long time = System.currentTimeMillis();
        // Calls at 5000 and 5800 ms give true (800 ≤ 1000). Because each call updates the time,
        // taps every 900 ms keep giving true.
        boolean isRepeat = time - lastClickTime <= 1000;
        lastClickTime = time;
        return isRepeat;
    }

}
