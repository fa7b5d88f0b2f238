/*
 * Process-wide settings for the account module: a lazily built singleton holds the brand,
 * registered-app name, debug flag and button background, each set through a chained setter that
 * returns the same instance. init stores the application and its context in static fields read
 * through getContext, so init must run before openAccountCenter or anything else that reads the
 * context.
 */
package com.pelnemex.account;

import android.app.Application;
import android.content.Context;

import com.pelnemex.account.ui.flow.CountryCodes;
import com.pelnemex.account.ui.launcher.AccountUiLauncher;

public class AccountManager {
    private static Context context;
    private static Application application;
    private String brand = "ExampleBrand";
    private String registeredApp = "ExampleBrand";
    private boolean debugEnabled = false;
    private int buttonBackground = 0;

    /**
     * The holder class loads on the first getInstance call, so the instance is built lazily and
     * only once.
     */
    private static class SingletonHolder {
        private static final AccountManager INSTANCE = new AccountManager();
    }

    public static AccountManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static Context getContext() {
        return context;
    }

    public AccountManager init(Application application) {
        AccountManager.context = application.getApplicationContext();
        AccountManager.application = application;
        CountryCodes.detectCurrentCode(context);
        return this;
    }

    /**
     * Uses the context stored by init, which is null until init has run.
     */
    public AccountManager openAccountCenter() {
        AccountUiLauncher.launch(getContext());
        return this;
    }

    public AccountManager setBrand(String brand) {
        this.brand = brand;
        return this;
    }

    public String getBrand() {
        return brand;
    }

    public AccountManager setRegisteredApp(String registeredApp) {
        this.registeredApp = registeredApp;
        return this;
    }

    public String getRegisteredApp() {
        return registeredApp;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public AccountManager setDebugEnabled(boolean isDebugEnabled) {
        this.debugEnabled = isDebugEnabled;
        return this;
    }

    public int getButtonBackground() {
        return buttonBackground;
    }

    public AccountManager setButtonBackground(int buttonBackground) {
        this.buttonBackground = buttonBackground;
        return this;
    }
}
