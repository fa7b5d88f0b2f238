/*
 * Writes files and whole folder trees into a single zip with ZipOutputStream, naming each entry
 * relative to the last name of the path it came from.
 */
package com.melvovan.lib.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files and folders into one zip archive.
 */
public class ZipUtil {

    /**
     * Zips each path (a file, or a folder with everything below it, under the folder's own name)
     * into zipPath, creating its folder. Paths that do not exist are skipped. False on an I/O
     * error, in which case the partial archive is deleted.
     */
    public static boolean zip(String[] paths, String zipPath) {
        File zipFile = new File(zipPath);
        File parent = zipFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Closing the stream here writes the archive's central directory. An empty paths array
        // still yields a valid, empty zip and true.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String path : paths) {
                File file = new File(path);
                if (file.exists()) {
                    // Entry names start at the item's own name: for /sdcard/logs holding a.txt the
                    // entries are "logs/" and "logs/a.txt". Two paths with the same last name make
                    // a duplicate entry, which ZipOutputStream rejects with a ZipException, so the
                    // result is false.
                    add(out, file, file.getName());
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // The stream is already closed when this runs, so the partial file can be removed.
            zipFile.delete();
            return false;
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            // listFiles gives null for an unreadable folder, which then appears in the zip as an
            // empty folder entry.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(out, child, name + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        out.closeEntry();
    }
}
