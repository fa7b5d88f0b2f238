/*
 * Formats the current date in the device's time zone as yyyy-MM-dd, with US digits whatever the
 * locale.
 */
package com.pelnemex.common.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /** Today's date as yyyy-MM-dd, the name of the day's log folder. */
    public static String getDateString() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
