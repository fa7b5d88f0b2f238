/*
 * Receives each finished line from AppLogger and appends it to the file at path, opening and
 * closing the file for every line.
 */
package com.pelnemex.common.logger;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends the logger's lines to a file, each with its time and level.
 */
public class FileLogAdapter {
    private final String path;
    private final boolean withTime;
    private final boolean append;

    public FileLogAdapter(String path, boolean withTime, boolean append) {
        this.path = path;
        this.withTime = withTime;
        this.append = append;
    }

    /**
     * synchronized, so lines from different threads do not interleave in the file; package-private
     * because only AppLogger calls it.
     */
    synchronized void log(int priority, String tag, String text) {
        String time = withTime ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " : "";
        // ERROR and above give E, INFO and WARN give I, anything lower gives D.
        String level = priority >= Log.ERROR ? "E" : priority >= Log.INFO ? "I" : "D";
        // With append false, each line truncates the file, leaving only the last line.
        try (FileWriter writer = new FileWriter(path, append)) {
            writer.write(time + level + "/" + tag + ": " + text + "\n");
        } catch (IOException e) {
            // A failed write goes only to logcat, never back through AppLogger, so it cannot
            // recurse.
            Log.w("FileLogAdapter", "cannot write " + path, e);
        }
    }
}
