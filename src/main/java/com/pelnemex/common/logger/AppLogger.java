/*
 * Every static entry point funnels into write, which builds one line of text, sends it to logcat
 * under the shared tag and then to each FileLogAdapter. init sets that tag and empties the adapter
 * list. It returns an instance only so that addAdapter can be chained, so init must come before
 * addAdapter or the adapters are dropped. All state is static and shared by every thread.
 */
package com.pelnemex.common.logger;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide logger: each line goes to logcat and to every adapter added (the app adds a
 * FileLogAdapter that writes the running log). The short names are the same calls under the
 * names the callers use.
 */
public class AppLogger {
    /**
     * Copy-on-write, so write can walk the list while another thread adds an adapter, with no lock
     * and no ConcurrentModificationException.
     */
    private static final List<FileLogAdapter> adapters = new CopyOnWriteArrayList<>();
    private static String tag = "AppLogger";

    /** Replaces the adapters of an earlier init, so a second init adds no second writer. */
    public static AppLogger init(String name) {
        tag = name;
        adapters.clear();
        return new AppLogger();
    }

    public AppLogger addAdapter(FileLogAdapter adapter) {
        adapters.add(adapter);
        return this;
    }

    private static void write(int priority, String subTag, String message, Throwable t) {
        // The sub-tag prefixes the message and a throwable's stack trace follows on new lines,
        // e.g. ("Net", "down") gives "Net: down".
        String text = (subTag == null ? "" : subTag + ": ") + message + (t == null ? "" : "\n" + Log.getStackTraceString(t));
        Log.println(priority, tag, text);
        for (FileLogAdapter adapter : adapters) {
            // Adapters get the same tag and text that logcat got, plus the priority so they can
            // mark the level.
            adapter.log(priority, tag, text);
        }
    }

    public static void debug(String message) { write(Log.DEBUG, null, message, null); }

    public static void debug(String subTag, String message) { write(Log.DEBUG, subTag, message, null); }

    public static void d(String subTag, String message) { write(Log.DEBUG, subTag, message, null); }

    public static void info(String message) { write(Log.INFO, null, message, null); }

    public static void info(String subTag, String message) { write(Log.INFO, subTag, message, null); }

    public static void i(String subTag, String message) { write(Log.INFO, subTag, message, null); }

    public static void logInfo(String subTag, String message) { write(Log.INFO, subTag, message, null); }

    public static void log(String message) { write(Log.INFO, null, message, null); }

    public static void log(String subTag, String message) { write(Log.INFO, subTag, message, null); }

    public static void logMessage(String subTag, String message) { write(Log.INFO, subTag, message, null); }

    /**
     * Unlike log(String, String), this overload takes the throwable first and logs at ERROR.
     */
    public static void log(Throwable t, String message) { write(Log.ERROR, null, message, t); }

    public static void error(Throwable t, String message) { write(Log.ERROR, null, message, t); }

    public static void logError(Throwable t, String message) { write(Log.ERROR, null, message, t); }

    public static void e(String subTag, String message) { write(Log.ERROR, subTag, message, null); }
}
