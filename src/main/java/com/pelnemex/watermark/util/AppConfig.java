/*
 * Process-wide mutable holders: buildDate and category stay null and debugSwitch stays false until
 * assigned, and storage lists the single write-storage permission to request.
 */
package com.pelnemex.watermark.util;

import android.Manifest;

/**
 * Values read from the manifest's meta-data at start (GlobalApplication.readMetaData), and the
 * permissions the app needs.
 */
public class AppConfig {
    public static String buildDate;
    public static String category;
    public static boolean debugSwitch;

    public static class RequiredPermissions {
        public static final String[] storage = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
