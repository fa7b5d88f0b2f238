package com.pelnemex.account.data;

import android.content.Context;

import com.pelnemex.account.AccountManager;

import java.util.Observable;

/**
 * Singleton Observable with no dispatch method. The context is read once at first use, so
 * AccountManager.init must come first.
 */
public class ContextNotifier extends Observable {

    private Context context;

    private static class SingletonHolder {
        public static final ContextNotifier INSTANCE = new ContextNotifier();
    }

    public static ContextNotifier getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ContextNotifier() {
        initContext();
    }

    private void initContext() {
        context = AccountManager.getContext();
    }

}
