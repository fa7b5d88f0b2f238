/*
 * Lazily created singleton that keeps the Application in static fields. init must run before
 * initStorage, because initStorage passes the stored Application to PreferenceStorage and that
 * field is null until init sets it. Both methods return this so calls can be chained.
 */
package com.pelnemex.common;

import android.app.Application;
import android.content.Context;

import com.pelnemex.common.storage.PreferenceStorage;

/**
 * 对外通信的Common模块的总管理器
 *
 */

public class CommonManager {

    private static Application application;
    protected static Context appContext;

    public static CommonManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final CommonManager INSTANCE = new CommonManager();
    }

    public CommonManager init(Application application) {
        CommonManager.appContext = application.getApplicationContext();
        CommonManager.application = application;
        return this;
    }

    public CommonManager initStorage() {
        PreferenceStorage.getInstance().init(application);
        return this;
    }
}
