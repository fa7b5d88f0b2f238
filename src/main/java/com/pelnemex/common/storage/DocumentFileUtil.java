/*
 * Opens a write stream for a plain file path. It finds a persisted, writable tree grant whose
 * folder contains that path, then walks the tree with DocumentFile, creating missing folders and
 * the file. treePath converts a tree's document id back to a file path so it can be compared with
 * the target. The first matching tree that yields a file wins; if none does, FileNotFoundException
 * is thrown.
 */
package com.pelnemex.common.storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * Writes files where plain file access is refused (removable storage), through a document tree the
 * user has granted to the app (a persisted permission from ACTION_OPEN_DOCUMENT_TREE).
 */
public class DocumentFileUtil {

    /** A stream over file, created (with its missing folders) in the granted tree that holds it. */
    public static OutputStream openOutputStream(Context context, File file) throws FileNotFoundException {
        String path = file.getAbsolutePath();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri treeUri = permission.getUri();
            if (!permission.isWritePermission() || !DocumentsContract.isTreeUri(treeUri)) {
                continue;
            }
            String treePath = treePath(DocumentsContract.getTreeDocumentId(treeUri));
            // The added separator keeps a tree at /storage/X/DCIM from matching
            // /storage/X/DCIM2/a.jpg.
            if (treePath == null || !path.startsWith(treePath + File.separator)) {
                continue;
            }
            DocumentFile dir = DocumentFile.fromTreeUri(context, treeUri);
            // e.g. tree /storage/X/DCIM and file /storage/X/DCIM/Wm/a.jpg give parts [Wm, a.jpg];
            // every part but the last is a folder.
            String[] parts = path.substring(treePath.length() + 1).split(File.separator);
            for (int i = 0; i < parts.length - 1 && dir != null; i++) {
                DocumentFile child = dir.findFile(parts[i]);
                // An existing folder is reused; createDirectory returns null on failure, which
                // ends the walk.
                dir = child != null ? child : dir.createDirectory(parts[i]);
            }
            if (dir == null) {
                // A failed folder ends the whole search instead of trying later grants.
                break;
            }
            DocumentFile target = dir.findFile(file.getName());
            if (target == null) {
                target = dir.createFile("application/octet-stream", file.getName());
            }
            if (target != null) {
                return context.getContentResolver().openOutputStream(target.getUri());
            }
        }
        throw new FileNotFoundException("no granted document tree holds " + path);
    }

    /** The file path of a tree's document id, "volume:relative/path". */
    private static String treePath(String documentId) {
        int colon = documentId.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String volume = documentId.substring(0, colon);
        String root = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volume;
        String relative = documentId.substring(colon + 1);
        // e.g. "primary:Pictures" gives the external storage directory plus /Pictures, another
        // volume id gives /storage/ plus that id, and an empty relative part gives the volume
        // root.
        return relative.isEmpty() ? root : root + File.separator + relative;
    }
}
