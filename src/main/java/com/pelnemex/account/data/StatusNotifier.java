package com.pelnemex.account.data;

import android.content.Context;

import com.pelnemex.account.AccountManager;

import java.util.Observable;

/**
 * Singleton Observable for the picked country code: notified with the dial code. The context is
 * read once at first use, so AccountManager.init must come first.
 */
public class StatusNotifier extends Observable {

    private Context context;

    private static class SingletonHolder {
        public static final StatusNotifier INSTANCE = new StatusNotifier();
    }

    public static StatusNotifier getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private StatusNotifier() {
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
