/*
 * Returns the first clipboard item as text and turns every missing piece into an empty string, so
 * callers never get null.
 */
package com.pelnemex.watermark.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.pelnemex.watermark.GlobalApplication;

/**
 * Reads the system clipboard.
 */
public class ClipboardUtil {

    /** The text of the primary clip's first item, or "" when there is none. */
    public static String getText() {
        // Uses the application context, so it works without an activity.
        Context context = GlobalApplication.getAppContext();
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null || !manager.hasPrimaryClip()) {
            return "";
        }
        ClipData clip = manager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // coerceToText also converts an item that holds a URI or an intent rather than plain text.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }
}
