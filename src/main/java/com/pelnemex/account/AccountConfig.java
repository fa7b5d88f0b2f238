/*
 * A singleton of chained setters for the account pages' settings. The setters only store values
 * here. init passes the Application to AccountManager at once, while the app name, product name
 * and button background reach AccountManager only when apply runs, so apply must follow the
 * setters. Some getters read back from AccountManager rather than from these fields.
 */
package com.pelnemex.account;

import android.app.Application;

/**
 * The account module's settings, set once by the host at start. init and apply hand them on to
 * AccountManager, which the logic layer and the older register pages read.
 */
public class AccountConfig {
    private String appName;
    private String productName;
    private int buttonBackground;
    private boolean enabled;
    private boolean cancelable;
    private boolean visible;
    private Application application;

    /**
     * INSTANCE is built once, when getInstance first loads this holder class.
     */
    private static class SingletonHolder {
        private static final AccountConfig INSTANCE = new AccountConfig();
    }

    public static AccountConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public AccountConfig init(Application application) {
        this.application = application;
        // This must run before the observables are first used, since each of them reads
        // AccountManager's context at that moment.
        AccountManager.getInstance().init(application);
        return this;
    }

    public AccountConfig setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public AccountConfig setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public AccountConfig setButtonBackground(int buttonBackground) {
        this.buttonBackground = buttonBackground;
        return this;
    }

    public AccountConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public AccountConfig setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public AccountConfig setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** The app name goes with captcha requests as the brand, the product name as registed_app. */
    public AccountConfig apply() {
        AccountManager.getInstance().setBrand(appName).setRegisteredApp(productName).setButtonBackground(buttonBackground);
        return this;
    }

    /** Drawable for the pages' main buttons; 0 keeps the layout's own. */
    public int getLoginButtonBackground() {
        // Reads AccountManager's value, so a setButtonBackground value shows here only after
        // apply.
        return AccountManager.getInstance().getButtonBackground();
    }

    /** Shows the third-party sign-in row of the region (WeChat/DingTalk or Google/Facebook). */
    public boolean isThirdLoginEnabled() {
        return enabled;
    }

    /** Logs in with the new account right after registering. */
    public boolean isAutoLogin() {
        return AccountManager.getInstance().isDebugEnabled();
    }

    public String getRegisteredApp() {
        return AccountManager.getInstance().getRegisteredApp();
    }
}
