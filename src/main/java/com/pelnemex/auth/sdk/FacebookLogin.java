/*
 * Wraps the Facebook login SDK in a lazily created singleton. Construction registers one callback
 * with LoginManager, and login starts a fresh read-permission login. The host activity must
 * forward onActivityResult here so the SDK can deliver the outcome. On success the token is
 * exchanged for a session through FacebookSession, and every outcome goes to whatever listener
 * LoginCallbackManager holds at that moment.
 */
package com.pelnemex.auth.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.pelnemex.account.R;
import com.pelnemex.auth.provider.FacebookSession;
import com.pelnemex.auth.session.LoginCallbackManager;
import com.pelnemex.common.network.NetworkUtils;
import com.facebook.FacebookException;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import okhttp3.Call;

/**
 * Description: Facebook 登录 SDK 封装（单例）
 */
public class FacebookLogin {

    private static FacebookLogin instance;
    /**
     * Created only when the singleton is constructed. Until then, onActivityResult ignores results
     * through its null check.
     */
    private static CallbackManager callbackManager;

    private FacebookLogin() {
        registerCallbacks();
    }

    /**
     * The first call also registers the SDK callback, as part of construction.
     */
    public static FacebookLogin getInstance() {
        if (instance == null) {
            synchronized (FacebookLogin.class) {
                if (instance == null) {
                    instance = new FacebookLogin();
                }
            }
        }
        return instance;
    }

    /**
     * 执行 Facebook 登录授权
     */
    public void login(Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.account_not_net), Toast.LENGTH_SHORT).show();
            return;
        }
        // Logging out first clears any cached Facebook token, so each call shows the login flow
        // again instead of reusing an earlier session.
        LoginManager.getInstance().logOut();
        // The context is cast to Activity, so passing any other context type throws
        // ClassCastException.
        LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("public_profile"));
    }

    private void registerCallbacks() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final LoginCallbackManager.LoginListener listener = LoginCallbackManager.getInstance().getListener();
                // The listener is read when the result arrives, so the one set most recently
                // receives it. If there is no listener, the result is dropped and no session
                // request is made.
                if (listener == null || loginResult == null) return;
                listener.onLoginStart();
                FacebookSession.requestSession(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken(), new com.zhy.http.okhttp.callback.StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        listener.onFailure("Facebook", e.toString());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        listener.onSuccess("Facebook", response);
                    }
                });
            }

            @Override
            public void onCancel() {
                LoginCallbackManager.LoginListener listener = LoginCallbackManager.getInstance().getListener();
                if (listener != null) {
                    // Cancellation is reported as a failure with result "-1". SDK errors instead
                    // carry the exception text.
                    listener.onFailure("Facebook", "-1");
                }
            }

            @Override
            public void onError(FacebookException e) {
                LoginCallbackManager.LoginListener listener = LoginCallbackManager.getInstance().getListener();
                if (listener != null) {
                    listener.onFailure("Facebook", e.toString());
                }
            }
        });
    }

    /**
     * 转发 Activity 结果到 Facebook SDK
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
