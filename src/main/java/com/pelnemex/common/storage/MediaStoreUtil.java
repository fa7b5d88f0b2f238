/*
 * Asks MediaScannerConnection to scan the given paths so the media store picks up files that were
 * added or deleted.
 */
package com.pelnemex.common.storage;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media store about files the app wrote or found gone, so galleries show the change.
 */
public class MediaStoreUtil {
    /**
     * Scans each path: a new file is added to the media store, a removed one (removed=true, the
     * entries that the pickers found missing) drops out of it.
     */
    public static void scanFiles(Context context, String[] paths, boolean removed) {
        // With no MIME types the scanner infers each type from the file extension; no callback is
        // given, so the caller is not told when the scan ends.
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);
    }
}
