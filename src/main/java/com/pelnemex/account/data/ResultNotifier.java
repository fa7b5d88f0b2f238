package com.pelnemex.account.data;

import android.content.Context;

import com.pelnemex.account.AccountManager;

import java.util.Observable;

/**
 * Singleton Observable for result events. The context is read once at first use, so
 * AccountManager.init must come first.
 */
public class ResultNotifier extends Observable {

    private Context context;

    private static class SingletonHolder {
        public static final ResultNotifier INSTANCE = new ResultNotifier();
    }

    public static ResultNotifier getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ResultNotifier() {
        initContext();
    }

    private void initContext() {
        context = AccountManager.getContext();
    }

    public void dispatchEvent(String event) {
        // Without setChanged, notifyObservers delivers nothing.
        setChanged();
        notifyObservers(event);
    }
}
