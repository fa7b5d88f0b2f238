/*
 * Turns a file path into a FileProvider content URI, guesses its MIME type from the extension and
 * opens the share chooser.
 */
package com.pelnemex.watermark.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.pelnemex.common.AppUtil;
import com.pelnemex.common.storage.StorageUtil;

import java.io.File;

/**
 * Shares a saved file with other apps through the system chooser.
 */
public class ShareFileUtil {

    /** ACTION_SEND for the file at path, handed out through the app's FileProvider. */
    public static void shareFile(Context context, String path) {
        File file = new File(path);
        // The provider must be set up to serve this path; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, AppUtil.getFileProviderAuthority(context), file);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(StorageUtil.getExtension(path).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type == null ? "*/*" : type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without storage access of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        // Needed when context is not an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
