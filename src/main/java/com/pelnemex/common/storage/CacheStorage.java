/*
 * Saves and loads whole lists with Java serialization, one file per name under getFilesDir, so
 * every element must be Serializable. Failures never throw: readList answers null and writeList
 * answers false, each after printing the stack trace.
 */
package com.pelnemex.common.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists of Serializable items kept in one file each under the app's private files folder.
 */
public class CacheStorage {

    /** The list saved under fileName, or null when there is none or it cannot be read. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> readList(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The cast to List is checked here, and a stored non-list gives null, but the element
            // type is not checked; a wrong element fails later, in the caller.
            return (List<T>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeList(Context context, List list, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        // FileOutputStream truncates, so each write replaces the earlier list.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // Copying into an ArrayList makes the stored object a serializable list whatever list
            // type the caller passed.
            out.writeObject(new ArrayList(list));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
