package com.pelnemex.account.data;

import android.content.Context;

import com.pelnemex.account.AccountManager;

import java.util.Observable;

/**
 * Singleton Observable for account events. The context is read once at first use, so
 * AccountManager.init must come first.
 */
public class AccountNotifier extends Observable {

    private Context context;

    private static class SingletonHolder {
        public static final AccountNotifier INSTANCE = new AccountNotifier();
    }

    public static AccountNotifier getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AccountNotifier() {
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
