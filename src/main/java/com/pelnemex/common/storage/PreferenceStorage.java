/*
 * One process-wide instance keeps the application context given to init and opens the named
 * SharedPreferences file in private mode on every call. Writes use apply, so they return at once
 * and reach disk in the background.
 */
package com.pelnemex.common.storage;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences by file name and key. init must run first (CommonManager.initStorage).
 */
public class PreferenceStorage {
    private Context context;

    /**
     * The JVM initialises the holder class on the first getInstance call, which makes this a lazy,
     * thread-safe singleton.
     */
    private static class SingletonHolder {
        private static final PreferenceStorage INSTANCE = new PreferenceStorage();
    }

    public static PreferenceStorage getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Application application) {
        context = application.getApplicationContext();
    }

    /**
     * context is null until init runs, so any get or put before then throws NullPointerException.
     */
    private SharedPreferences prefs(String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public String getString(String file, String key, String defValue) {
        return prefs(file).getString(key, defValue);
    }

    public void putString(String file, String key, String value) {
        prefs(file).edit().putString(key, value).apply();
    }

    public boolean getBoolean(String file, String key, boolean defValue) {
        return prefs(file).getBoolean(key, defValue);
    }

    public void putBoolean(String file, String key, boolean value) {
        prefs(file).edit().putBoolean(key, value).apply();
    }
}
