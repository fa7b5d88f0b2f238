/*
 * A singleton that registers and unregisters the account module's observers through
 * AccountManager. The started flag makes a second start register nothing more and a stop without
 * start unregister nothing. start and stop are synchronized, so calls from different threads
 * cannot both register.
 */
package com.pelnemex.watermark.account;

/**
 * Keeps the app's user and licence stores in step with the account module while Home is alive:
 * start and stop are paired with Home's onCreate and onDestroy.
 */
public class AccountRefresher {
    private boolean started;

    private static class SingletonHolder {
        private static final AccountRefresher INSTANCE = new AccountRefresher();
    }

    public static AccountRefresher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /** Lets login, token and profile events of the account module reach LoginManager and VipManager. */
    public synchronized void start() {
        if (!started) {
            AccountManager.getInstance().registerObservers();
        }
        started = true;
    }

    public synchronized void stop() {
        if (started) {
            AccountManager.getInstance().unregisterObservers();
        }
        started = false;
    }

    /** Fetches the signed-in user's licence again; VipManager stores it when the server grants one. */
    public void refresh() {
        // Not synchronized and independent of started; it passes LoginManager's current user as it
        // is at call time.
        AccountManager.getInstance().loadVipLicense(LoginManager.getInstance().getCurrentUser());
    }
}
