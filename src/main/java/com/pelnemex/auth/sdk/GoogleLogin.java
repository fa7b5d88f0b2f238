/*
 * Wraps Google Sign-In in a lazily created singleton whose options request an ID token for the
 * configured client id, plus the email. login signs out of any cached account, then launches the
 * sign-in intent under a request code the caller chooses. The host activity must pass its result
 * to handleSignInResult with that same code. A signed-in account's ID token is then exchanged for
 * a session through GoogleSession, and each outcome goes to the listener LoginCallbackManager
 * currently holds.
 */
package com.pelnemex.auth.sdk;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.pelnemex.account.R;
import com.pelnemex.auth.provider.GoogleSession;
import com.pelnemex.auth.session.LoginCallbackManager;
import com.pelnemex.auth.util.AuthConfig;
import com.pelnemex.common.network.NetworkUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import okhttp3.Call;

/**
 * Description: Google 登录 SDK 封装
 */
public class GoogleLogin {

    private static GoogleLogin instance;
    private GoogleSignInOptions signInOptions;

    private GoogleLogin() {
        buildSignInOptions();
    }

    public static GoogleLogin getInstance() {
        if (instance == null) {
            synchronized (GoogleLogin.class) {
                if (instance == null) {
                    instance = new GoogleLogin();
                }
            }
        }
        return instance;
    }

    /**
     * 构建 Google 登录配置
     */
    public void buildSignInOptions() {
        // Called once from the constructor. Because the method is public, calling it again
        // rebuilds the options from the current AuthConfig.googleClientId for later logins.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(AuthConfig.googleClientId)
                .requestEmail()
                .build();
    }

    /**
     * 执行 Google 登录
     */
    public void login(final Activity activity, final int requestCode) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, activity.getString(R.string.account_not_net), Toast.LENGTH_SHORT).show();
            return;
        }
        final GoogleSignInClient client =
                GoogleSignIn.getClient(activity, this.signInOptions);
        // Signing out first makes the account chooser appear instead of silently reusing the last
        // account. The intent is launched in the completion callback, so it starts whether or not
        // sign-out succeeded. Passing the activity ties the listener to that activity's lifecycle.
        client.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Intent intent = client.getSignInIntent();
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * 处理 Google 登录返回结果
     */
    public void handleSignInResult(int requestCode, Intent data, int expectedRequestCode) {
        // Results with any other request code are ignored, so an activity can forward every result
        // here.
        if (requestCode == expectedRequestCode) {
            final LoginCallbackManager.LoginListener listener = LoginCallbackManager.getInstance().getListener();
            if (listener == null){
                return;
            }
            listener.onLoginStart();
            GoogleSignInAccount account;
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, and its
                // status code becomes the failure result. A null account is reported separately as
                // "-2".
                account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            } catch (ApiException e) {
                e.printStackTrace();
                listener.onFailure("Google", String.valueOf(e.getStatusCode()));
                return;
            }
            if (account == null) {
                listener.onFailure("Google", "-2");
                return;
            }
            String token = account.getIdToken();
            String id = account.getId();
            account.getEmail();
            // The values from getId() and getIdToken() are sent as unique_id and id_token;
            // results carry "Google" as the provider name.
            GoogleSession.requestSession(id, token, new com.zhy.http.okhttp.callback.StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    listener.onFailure("Google", e.toString());
                }

                @Override
                public void onResponse(String response, int id) {
                    listener.onSuccess("Google", response);
                }
            });
        }
    }
}
