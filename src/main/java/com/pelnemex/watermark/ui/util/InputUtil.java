/*
 * Always posts the change to the main-thread handler, so even a call made on the main thread shows
 * the new text only after the current message finishes.
 */
package com.pelnemex.watermark.ui.util;

import android.widget.TextView;

import com.pelnemex.common.MainHandler;

public class InputUtil {
    /** Sets the text of an input field from any thread; the change is made on the main thread. */
    public static void setText(final TextView view, final CharSequence text) {
        MainHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }
}
