/*
 * Builds one line describing external storage for the start-up log, caching the storage state and
 * root path in statics on first use.
 */
package com.pelnemex.common.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * The state and free space of the external storage, for the start-up log.
 */
public class StorageInfo {
    private static String state;
    private static String path;

    public static void init() {
        state = Environment.getExternalStorageState();
        path = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getInfo(Context context) {
        // The state is read once; later calls reuse it, so a later unmount shows only if init runs
        // again.
        if (state == null) {
            init();
        }
        // -1 in the output means the free space could not be read.
        long free = -1;
        try {
            free = new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            // The storage is not mounted: the free space stays unknown.
        }
        return "storage " + state + " " + path + " free=" + free + " files=" + context.getFilesDir();
    }
}
