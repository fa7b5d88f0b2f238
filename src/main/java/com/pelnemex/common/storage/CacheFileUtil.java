/*
 * Maps a key and a size to a stable file path by hashing them into a 32-character hex name.
 */
package com.pelnemex.common.storage;

import com.pelnemex.common.hash.HashUtil;

import java.io.File;

/**
 * Names the files of a thumbnail cache.
 */
public class CacheFileUtil {

    /**
     * The cache file in dir for key at width x height (the same key and size give the same file);
     * with mkdirs the folder is created when missing.
     */
    public static String getCachePath(String key, int width, int height, String dir, boolean mkdirs) {
        File folder = new File(dir);
        if (mkdirs && !folder.isDirectory()) {
            folder.mkdirs();
        }
        // The size is part of the hashed text, so "a" at 100x100 and at 200x200 get different
        // files, and the key itself never appears in the name.
        return new File(folder, HashUtil.hash(key + "_" + width + "x" + height)).getAbsolutePath();
    }
}
