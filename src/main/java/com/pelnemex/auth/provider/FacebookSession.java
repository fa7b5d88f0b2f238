/*
 * Exchanges a Facebook user id and access token for a session. It form-posts them to the passport
 * "/sessions" endpoint with provider "facebook", brand, language and registered app, and passes
 * the server's reply to the supplied callback.
 */
package com.pelnemex.auth.provider;

import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.logic.PassportUrls;
import com.pelnemex.auth.util.AuthConfig;
import com.pelnemex.common.LanguageHelper;
import com.zhy.http.okhttp.OkHttpUtils;

/**
 * Description: Facebook 换取 session
 */
public class FacebookSession {

    public static void requestSession(String userId, String token, com.zhy.http.okhttp.callback.Callback callback) {
        String url = PassportUrls.buildUrl("/sessions");
        com.zhy.http.okhttp.builder.PostFormBuilder requestBuilder = OkHttpUtils.post().url(url);
        requestBuilder.addParams("unique_id", userId);
        requestBuilder.addParams("access_token", token);
        requestBuilder.addParams("brand", "ExampleBrand");
        requestBuilder.addParams("registed_app", AccountConfig.getInstance().getRegisteredApp());
        requestBuilder.addParams("language", LanguageHelper.getLanguage());
        requestBuilder.addParams("provider", "facebook");
        requestBuilder.addParams("is_native", "1");
        // account is added only when a session token is set and non-empty. With no token, the
        // request simply omits that field.
        if (AuthConfig.sessionToken != null && !AuthConfig.sessionToken.isEmpty()) {
            requestBuilder.addParams("account", AuthConfig.sessionToken);
        }
        requestBuilder.build().execute(callback);
    }
}
