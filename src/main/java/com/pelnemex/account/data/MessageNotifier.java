package com.pelnemex.account.data;

import android.content.Context;

import com.pelnemex.account.AccountManager;

import java.util.Observable;

/**
 * Singleton Observable for message events. The context is read once at first use, so
 * AccountManager.init must come first.
 */
public class MessageNotifier extends Observable {

    private Context context;

    private static class SingletonHolder {
        public static final MessageNotifier INSTANCE = new MessageNotifier();
    }

    public static MessageNotifier getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private MessageNotifier() {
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
