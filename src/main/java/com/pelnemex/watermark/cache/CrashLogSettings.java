/*
 * Keeps, in a lazily created singleton, whether crash logs should be posted. The flag is read from
 * the "setting_info" preferences once, when the instance is built, and defaults to true when no
 * value is stored.
 */
package com.pelnemex.watermark.cache;

import com.pelnemex.common.storage.PreferenceStorage;

/**
 * Crash Log Settings Cache
 */
public class CrashLogSettings {
    private static class InstanceHolder {
        private static final CrashLogSettings INSTANCE = new CrashLogSettings();
    }

    public static CrashLogSettings getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private PreferenceStorage storage = PreferenceStorage.getInstance();
    private boolean postCrashLog;

    private CrashLogSettings() {
        loadSettings();
    }

    private void loadSettings() {
        postCrashLog = storage.getBoolean("setting_info", "PostCrashLogToggle", true);
    }

    public boolean isPostCrashLogEnabled() {
        return postCrashLog;
    }
}
