/*
 * Broadcasts token changes to java.util.Observer listeners. dispatchEvent notifies each of them
 * synchronously, on the caller's thread, with the event string as the argument.
 */
package com.pelnemex.account.observable;

import android.content.Context;

import com.pelnemex.account.AccountManager;

import java.util.Observable;

/**
 * Singleton Observable for token updates: notified with the new tokens after a password change.
 * The context is read once at first use, so AccountManager.init must come first.
 */
public class TokenObservable extends Observable {

    private Context context;

    /**
     * Built on the first getInstance call, when the constructor also reads AccountManager's
     * context, once only.
     */
    private static class SingletonHolder {
        public static final TokenObservable INSTANCE = new TokenObservable();
    }

    public static TokenObservable getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TokenObservable() {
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
