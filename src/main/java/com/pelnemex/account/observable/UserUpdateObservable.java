/*
 * Broadcasts user changes to java.util.Observer listeners. dispatchEvent notifies each of them
 * synchronously, on the caller's thread, passing the event string along.
 */
package com.pelnemex.account.observable;

import android.content.Context;

import com.pelnemex.account.AccountManager;

import java.util.Observable;

/**
 * Singleton Observable for user updates: notified with the user JSON after a bind. The context is
 * read once at first use, so AccountManager.init must come first.
 */
public class UserUpdateObservable extends Observable {

    private Context context;

    /**
     * Built on the first getInstance call, which is also the only time the constructor reads
     * AccountManager's context.
     */
    private static class SingletonHolder {
        public static final UserUpdateObservable INSTANCE = new UserUpdateObservable();
    }

    public static UserUpdateObservable getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private UserUpdateObservable() {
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
