/*
 * Turns login, token and profile events into stored account state. Once registerObservers has
 * added the one shared observer to four observables, each event arrives as a String. A login
 * response is parsed into a UserInfo and saved through LoginManager. Its identity token is then
 * posted to the sessions endpoint for an api token, while a license request runs alongside and
 * feeds VipManager. Token and profile events patch fields of LoginManager's current user and save
 * it again, notifying its observers unless false is passed.
 */
package com.pelnemex.watermark.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.account.observable.AccountObservable;
import com.pelnemex.account.observable.AuthorizeObservable;
import com.pelnemex.account.observable.TokenObservable;
import com.pelnemex.account.observable.UserUpdateObservable;
import com.pelnemex.watermark.download.Callback;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.watermark.GlobalApplication;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.api.ApiUrl;
import com.pelnemex.watermark.account.api.LicenseRequest;
import com.pelnemex.watermark.account.bean.User;
import com.pelnemex.watermark.account.bean.UserInfo;

import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager extends Observable {
    private String TAG = "MyAccountListener";
    /**
     * Application context read from GlobalApplication in the constructor; used here only for the
     * toasts shown on failed requests.
     */
    private Context context;

    private AccountManager() {
        initContext();
    }

    /**
     * Lazy holder idiom: INSTANCE is created when SingletonHolder is first initialized, on the
     * first getInstance call, and JVM class initialization makes that happen once even across
     * threads.
     */
    public static AccountManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final AccountManager INSTANCE = new AccountManager();
    }

    private void initContext() {
        context = GlobalApplication.getAppContext();
    }

    /**
     * Must run before any event is handled. java.util.Observable ignores an observer it already
     * holds, so calling this twice does not double the callbacks.
     */
    public void registerObservers() {
        UserUpdateObservable.getInstance().addObserver(observer);
        TokenObservable.getInstance().addObserver(observer);
        AccountObservable.getInstance().addObserver(observer);
        AuthorizeObservable.getInstance().addObserver(observer);
    }

    /**
     * Removing an observer that was never added is a no-op, so this may be called without a
     * matching register.
     */
    public void unregisterObservers() {
        UserUpdateObservable.getInstance().deleteObserver(observer);
        TokenObservable.getInstance().deleteObserver(observer);
        AccountObservable.getInstance().deleteObserver(observer);
        AuthorizeObservable.getInstance().deleteObserver(observer);
    }

    /**
     * Each branch is a separate if and casts arg to String, so an observable sending a non-String
     * argument throws ClassCastException inside the notifying call.
     */
    private Observer observer = new Observer() {
        @Override
        public void update(Observable observable, Object arg) {
            if (observable instanceof AccountObservable) {
                handleLoginResponse((String) arg);
                LoginManager.getInstance().isLoggedIn();
            }

            if (observable instanceof AuthorizeObservable) {
                String authorizeJson = (String) arg;
            }

            if (observable instanceof UserUpdateObservable) {
                handleUserData((String) arg);
            }

            if (observable instanceof TokenObservable) {
                handleLoginData((String) arg);
            }
        }
    };


    /**
     * 更新当前用户的api_token和identity_token
     */
    private void handleLoginData(String data) {
        // Only the length is logged, so token values stay out of the log; null logs as an empty
        // value.
        AppLogger.log(TAG, "onLoginData：" + (data == null ? "" : data.length()));

        // Empty data and an empty JSON object count as a failed request: a toast is shown and the
        // stored user is not touched.
        if (TextUtils.isEmpty(data) || data.equals("{}")) {
            ToastUtils.show(context, R.string.account_request_error);
        } else {
            try {
                JSONObject json = new JSONObject(data);
                String apiToken = json.optString("api_token");
                String identityToken = json.optString("identity_token");
                // optString gives "" for a missing key. If both are empty there is nothing to
                // apply; if only one is present the other is still written as "", e.g.
                // {"api_token":"a"} sets api_token "a" and identity_token "".
                if (apiToken.isEmpty() && identityToken.isEmpty()) return;
                // Assumes a current user exists; only JSONException is caught here.
                UserInfo user = LoginManager.getInstance().getCurrentUser();
                user.setApi_token(apiToken);
                user.setIdentity_token(identityToken);
                // false saves the user to the cache without notifying LoginManager's observers.
                LoginManager.getInstance().setUser(user,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 更新当前用户的手机号和邮箱
     */
    private void handleUserData(String data) {
        // Empty data is ignored without any message.
        if (TextUtils.isEmpty(data)) {

        } else {
            try {
                JSONObject json = new JSONObject(data);
                String tele = json.optString("telephone");
                String email = json.optString("email");

                // As with tokens, one missing field is written as "" over the stored value.
                if (tele.isEmpty() && email.isEmpty()) return;
                // The User inside the current UserInfo is changed in place, then the holder is
                // saved with notification so observers see the new contact data. Any exception,
                // including a missing current user, is swallowed.
                User user = LoginManager.getInstance().getCurrentUser().getUser();
                user.setTelephone(tele);
                user.setEmail(email);
                UserInfo userInfo = LoginManager.getInstance().getCurrentUser();
                userInfo.setUser(user);
                LoginManager.getInstance().setUser(userInfo,true);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Set to true by storeUserInfo whenever a non-null user is saved; nothing in this class sets
     * it back to false.
     */
    public static boolean synced = false;

    private void handleLoginResponse(String data) {
        AppLogger.log(TAG, "onLoginData：" + (data == null ? "" : data.length()));

        // A failed login shows a toast; storeUserInfo(null) stores nothing, so any earlier user
        // stays.
        if (TextUtils.isEmpty(data) || data.equals("{}")) {
            ToastUtils.show(context, R.string.account_login_fail);
            storeUserInfo(null);
        } else {

            // parse2Bean may yield null; both calls below return at once on a null user.
            UserInfo userInfo = UserInfo.parse2Bean(data);

            // Both requests start asynchronously side by side, so the license fetch does not wait
            // for the api token exchange.
            exchangeToken(userInfo, null);
            loadVipLicense(userInfo);
        }
    }


    /**
     * 获取LICENSE 信息
     */
    public void loadVipLicense(UserInfo userInfo) {
        // A null user sends no request. Request errors are only logged and leave the current
        // license in place.
        if (userInfo != null)
            LicenseRequest.fetchLicenseInfo(userInfo, new com.zhy.http.okhttp.callback.StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    String errorMsg = "loadVipLicenseInfo onError";
                    Log.d(TAG, errorMsg);
                }

                @Override
                public void onResponse(String response, int id) {
                    if (response == null) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(response);
                        String status = json.optString("status");
                        // optString on a nested object returns its JSON text, which
                        // setLicenseFromJson parses again; any status other than "1" leaves the
                        // license unchanged.
                        String data = json.optString("data");
                        if ("1".equals(status)) {
                            VipManager.getInstance().setLicenseFromJson(data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * A user without an identity token is dropped with no request and no callback. Otherwise the
     * user is saved and announced first, then the exchange runs; only a response, not an error,
     * reaches callback.
     */
    public void exchangeToken(final UserInfo user, final Callback callback) {
        if (user == null || user.getIdentity_token() == null) return;

        LoginManager.getInstance().setUser(user,true);


        String url = ApiUrl.buildUrl("/sessions");
        com.zhy.http.okhttp.builder.PostFormBuilder builder = com.zhy.http.okhttp.OkHttpUtils.post().url(url);
        builder.addParams("identity_token", user.getIdentity_token());
        builder.build().execute(new com.zhy.http.okhttp.callback.StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.log(e, TAG + " exchangeToken onError: ");
                // storeUserInfo(null) does nothing, so after a failed exchange the user saved
                // above remains, without an exchanged api token.
                storeUserInfo(null);
            }

            @Override
            public void onResponse(String response, int id) {
                // The user is stored and the callback runs even when no api token was found; ret
                // only goes to the log.
                boolean ret = replaceApiToken(user, response);
                AppLogger.log(TAG, "replaceApiToken: " + ret);
                storeUserInfo(user);

                if (callback != null) {
                    callback.onResult(null);
                }

            }
        });
    }

    /**
     * Returns true only for a body shaped like {"status":"1","data":{"user":{"api_token":"t"}}},
     * which sets as_api_token to "t". A missing level, another status, an empty token or
     * unparsable text gives false and leaves user unchanged.
     */
    protected boolean replaceApiToken(UserInfo user, String response) {
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        try {

            JSONObject json = new JSONObject(response);
            String status = json.optString("status");

            if ("1".equals(status)) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    JSONObject userJson = data.optJSONObject("user");
                    if (userJson != null) {
                        String api_token = userJson.optString("api_token");
                        if (!TextUtils.isEmpty(api_token)) {

                            user.setAs_api_token(api_token);
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null userInfo is ignored; otherwise the user is saved with notification and synced is set.
     */
    public void storeUserInfo(UserInfo userInfo) {
        if (userInfo != null) {

            LoginManager.getInstance().setUser(userInfo,true);
            synced = true;
        }
    }

}
