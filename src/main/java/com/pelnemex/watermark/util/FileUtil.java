/*
 * Holds the app's folder paths as public static strings and offers small file helpers. setPaths
 * computes the paths when the class loads and again in initDirs, so they follow the current
 * external storage root; initDirs then creates the private folders and the save folder. Private
 * folders sit under the WatermarkRemover folder at the storage root, while the save and media
 * folders are a WatermarkRemover subfolder of each public media directory.
 */
package com.pelnemex.watermark.util;

import android.os.Environment;

import com.pelnemex.common.storage.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders and its file helpers. The paths have working defaults from the start; initDirs
 * makes the folders once storage is held (at the welcome screen, or after a fresh grant).
 */
public class FileUtil {
    private static final String APP_FOLDER = "WatermarkRemover";

    /** Logs (one folder a day) and the crash log; Home expires and Feedback zips logDir. */
    public static String rootDir;
    /**
     * Same path as rootDir; only setPaths keeps the two equal, so assigning one later does not
     * change the other.
     */
    public static String logDir;
    public static String tempDir;
    /**
     * Alias of tempDir, set together with it in setPaths.
     */
    public static String TEMP_DIR;
    public static String markDir;
    public static String cachePath;
    /** The public folder where the user's cleaned files are saved. */
    public static String SAVE_DIR;
    /**
     * Alias of SAVE_DIR, set together with it in setPaths.
     */
    public static String MODULE_REDACT;
    public static String imageDir;
    public static String videoDir;
    public static String audioDir;
    public static String documentDir;

    static {
        setPaths();
    }

    private static void setPaths() {
        String base = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_FOLDER;
        rootDir = base + File.separator + "log";
        logDir = rootDir;
        tempDir = base + File.separator + "temp";
        TEMP_DIR = tempDir;
        markDir = base + File.separator + "mark";
        cachePath = base + File.separator + "cache";
        SAVE_DIR = publicDir(Environment.DIRECTORY_DCIM);
        MODULE_REDACT = SAVE_DIR;
        // These media folders get paths, but initDirs does not create them; saveFileToStorage
        // creates its target folder through ensureDir.
        imageDir = publicDir(Environment.DIRECTORY_PICTURES);
        videoDir = publicDir(Environment.DIRECTORY_MOVIES);
        audioDir = publicDir(Environment.DIRECTORY_MUSIC);
        documentDir = publicDir(Environment.DIRECTORY_DOCUMENTS);
    }

    private static String publicDir(String type) {
        return Environment.getExternalStoragePublicDirectory(type).getAbsolutePath() + File.separator + APP_FOLDER;
    }

    public static void initDirs() {
        setPaths();
        // Each folder is made independently, so one that cannot be created does not stop the
        // others.
        for (String dir : new String[]{rootDir, tempDir, markDir, cachePath, SAVE_DIR}) {
            ensureDir(dir);
        }
    }

    public static boolean ensureDir(String dir) {
        File file = new File(dir);
        // True when the folder already exists or mkdirs made it; false when the path is a file or
        // creation failed.
        return file.isDirectory() || file.mkdirs();
    }

    /** Deletes the file when it was last modified more than ms milliseconds ago. */
    public static void deleteOlderThan(String path, long ms) {
        File file = new File(path);
        // Only regular files are touched; with ms set to one day (86400000), a file changed 25
        // hours ago is deleted.
        if (file.isFile() && System.currentTimeMillis() - file.lastModified() > ms) {
            file.delete();
        }
    }

    /** Deletes the files under dir older than ms, and the folders that this leaves empty. */
    public static void deleteExpiredFiles(String dir, long ms) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Depth first: expired files are removed from the subfolder before it is checked
                // for emptiness.
                deleteExpiredFiles(file.getAbsolutePath(), ms);
                String[] left = file.list();
                if (left != null && left.length == 0) {
                    // Only subfolders are removed; dir itself stays even when it is emptied.
                    file.delete();
                }
            } else {
                deleteOlderThan(file.getAbsolutePath(), ms);
            }
        }
    }

    /** Copies src into dir under its own name; returns the copy's path, or null on failure. */
    public static String saveFileToStorage(String src, String dir) {
        File source = new File(src);
        // Fails early when the source is not a file or the target folder cannot be made.
        if (!source.isFile() || !ensureDir(dir)) {
            return null;
        }
        // Keeps the source's name, so an existing file of that name in dir is overwritten.
        File dest = new File(dir, source.getName());
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return dest.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partial copy so a failed save leaves no truncated file.
            dest.delete();
            return null;
        }
    }

    public static String getNameWithoutSuffix(String path) {
        return StorageUtil.getNameWithoutExtension(path);
    }

    public static String getSuffix(String path) {
        return StorageUtil.getExtension(path);
    }
}
