/*
 * Holds one process-wide login listener that the Facebook and Google login wrappers look up when a
 * result arrives. Setting a listener replaces the previous one. While the listener is null, those
 * wrappers drop their results.
 */
package com.pelnemex.auth.session;

/**
 * Description: 统一的登录回调管理器（单例），提供 onLoginStart/onSuccess/onFailure
 */
public class LoginCallbackManager {
    private LoginListener listener;

    public static LoginCallbackManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private LoginCallbackManager() {
    }

    public interface LoginListener {
        void onLoginStart();

        void onSuccess(String provider, String result);

        void onFailure(String provider, String result);
    }

    public LoginListener getListener() {
        return listener;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    private static class InstanceHolder {
        public static final LoginCallbackManager INSTANCE = new LoginCallbackManager();
    }
}
