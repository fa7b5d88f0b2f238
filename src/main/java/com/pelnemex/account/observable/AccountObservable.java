/*
 * Broadcasts login events to java.util.Observer listeners. dispatchEvent marks the state changed
 * and notifies every observer synchronously, on the caller's thread.
 */
package com.pelnemex.account.observable;

import android.content.Context;

import com.pelnemex.account.AccountManager;

import java.util.Observable;

/**
 * Singleton Observable for logins: notified with the login data JSON. The context is read once at
 * first use, so AccountManager.init must come first.
 */
public class AccountObservable extends Observable {

    private Context context;

    /**
     * The holder loads, and the constructor reads AccountManager's context, only on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        public static final AccountObservable INSTANCE = new AccountObservable();
    }

    public static AccountObservable getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AccountObservable() {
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
