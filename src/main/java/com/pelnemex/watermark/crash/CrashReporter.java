/*
 * Logs each uncaught exception by appending a dated entry with the thread name and stack trace to
 * a file, then passes the exception to the handler that was installed before init. One lazily
 * created instance serves the whole process.
 */
package com.pelnemex.watermark.crash;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Writes each uncaught exception to the crash log, then hands it on to the previous handler.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private String logPath;
    private Thread.UncaughtExceptionHandler previous;

    private static class SingletonHolder {
        private static final CrashReporter INSTANCE = new CrashReporter();
    }

    public static CrashReporter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Context context, String logPath) {
        this.logPath = logPath;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Stops a second init from setting previous to this instance, which would make
        // uncaughtException call itself forever; logPath is still updated.
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Opened in append mode, so earlier crashes stay in the file.
        try (FileWriter writer = new FileWriter(logPath, true)) {
            writer.write(new Date() + " " + thread.getName() + "\n" + Log.getStackTraceString(ex) + "\n");
        } catch (IOException e) {
            Log.e("CrashReporter", "cannot write " + logPath, e);
        }
        // The exception is passed on even when writing failed, so the earlier handler still sees
        // every crash.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
