/*
 * Stores one channel string in the private preferences file channel_info and reads it back.
 */
package com.melvovan.channel.util;

import android.content.Context;

/**
 * The distribution channel the app was first installed from, kept so that an update from another
 * channel still reports the first one.
 */
public class ChannelUtil {
    private static final String FILE = "channel_info";
    private static final String KEY = "channel";

    public static String getChannel(Context context) {
        // Null until saveChannel has stored a value.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null);
    }

    public static void saveChannel(Context context, String channel) {
        // apply writes the file in the background, but getChannel in the same process sees the new
        // value at once.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, channel).apply();
    }
}
