/*
 * A lazily created singleton Observable; observers register through the inherited addObserver.
 */
package com.pelnemex.account.observable;

import android.content.Context;

import com.pelnemex.account.AccountManager;

import java.util.Observable;

/**
 * Singleton Observable for authorisation events. The context is read once at first use, so
 * AccountManager.init must come first.
 */
public class AuthorizeObservable extends Observable {

    private Context context;

    /**
     * The holder loads only on the first getInstance call, and that is when the constructor reads
     * AccountManager's context. A null context read then stays null.
     */
    private static class SingletonHolder {
        public static final AuthorizeObservable INSTANCE = new AuthorizeObservable();
    }

    public static AuthorizeObservable getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AuthorizeObservable() {
        initContext();
    }

    private void initContext() {
        context = AccountManager.getContext();
    }

}
