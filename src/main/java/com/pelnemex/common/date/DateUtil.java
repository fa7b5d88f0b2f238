/*
 * Turns date text into epoch milliseconds with a US-locale pattern, answering 0 for null text,
 * unreadable text or a bad pattern instead of throwing.
 */
package com.pelnemex.common.date;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {
    /** The time in ms of text read with pattern, in the device's time zone; 0 when it cannot be read. */
    public static long parseToMillis(String text, String pattern) {
        if (text == null) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed first; parse reads from the start of the text and
            // stops at the end of the match.
            return new SimpleDateFormat(pattern, Locale.US).parse(text.trim()).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
