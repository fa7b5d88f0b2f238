/*
 * Treats a timestamp above 9999999999 as milliseconds and divides it by 1000, e.g. 1500000000000
 * becomes 1500000000; smaller values are returned unchanged.
 */
package com.melvovan.odbc.util;

public class TimeUtils {

    public static long toSeconds(long secondsOrMilliseconds){
        final long TIMESTAMP_MAX_IN_SECONDS = 9999999999L;

        //maybe its milliseconds?
        if (secondsOrMilliseconds > TIMESTAMP_MAX_IN_SECONDS) {
            return secondsOrMilliseconds / 1000;

        } else {
            return secondsOrMilliseconds;
        }
    }
}
