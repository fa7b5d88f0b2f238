/*
 * Path helpers for names the app writes: splitting off an extension, checking that a target can be
 * written, and picking a free name. getUniquePath builds on the two name helpers.
 */
package com.pelnemex.common.storage;

import java.io.File;

/**
 * Path helpers for files the app writes.
 */
public class StorageUtil {

    /** The path with duplicate and trailing separators removed. */
    public static String normalize(String path) {
        // e.g. "a//b///c/" becomes "a/b/c": the regex folds runs of slashes and File drops the
        // trailing one.
        return new File(path.replaceAll("/+", "/")).getPath();
    }

    public static String getNameWithoutExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot as part of the name, so ".nomedia" has no extension and
        // "a.b.jpg" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /** True when the file, or the folder it would be created in, can be written. */
    public static boolean canWrite(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.canWrite();
        }
        File parent = file.getAbsoluteFile().getParentFile();
        // A missing parent is created here, so this check can create folders as a side effect.
        return parent != null && (parent.isDirectory() || parent.mkdirs()) && parent.canWrite();
    }

    /** A path beside file that does not exist yet: name(1).ext, name(2).ext, ... */
    public static String getUniquePath(File file) {
        if (!file.exists()) {
            return file.getAbsolutePath();
        }
        String name = getNameWithoutExtension(file.getName());
        String extension = getExtension(file.getName());
        String suffix = extension.isEmpty() ? "" : "." + extension;
        // e.g. with a.jpg and a(1).jpg present, the loop returns a(2).jpg; a name without an
        // extension gets no dot.
        for (int i = 1; ; i++) {
            File candidate = new File(file.getParentFile(), name + "(" + i + ")" + suffix);
            if (!candidate.exists()) {
                return candidate.getAbsolutePath();
            }
        }
    }
}
