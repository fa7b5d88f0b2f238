/*
 * Form-posts a Google user id and ID token to the passport "/sessions" endpoint, with provider
 * "google", brand, language and registered app, and hands the server's reply to the caller's
 * callback.
 */
package com.pelnemex.auth.provider;

import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.logic.PassportUrls;
import com.pelnemex.common.LanguageHelper;
import com.zhy.http.okhttp.OkHttpUtils;

/**
 * Description: Google 换取 session
 */
public class GoogleSession {

    public static void requestSession(String userId, String token, com.zhy.http.okhttp.callback.Callback callback) {
        String url = PassportUrls.buildUrl("/sessions");
        com.zhy.http.okhttp.builder.PostFormBuilder requestBuilder = OkHttpUtils.post().url(url);
        requestBuilder.addParams("unique_id", userId);
        // Unlike the Facebook exchange, the token is sent as id_token rather than access_token,
        // and no account field is sent.
        requestBuilder.addParams("id_token", token);
        requestBuilder.addParams("brand", "ExampleBrand");
        requestBuilder.addParams("registed_app", AccountConfig.getInstance().getRegisteredApp());
        requestBuilder.addParams("language", LanguageHelper.getLanguage());
        requestBuilder.addParams("provider", "google");
        requestBuilder.addParams("is_native", "1");
        requestBuilder.build().execute(callback);
    }
}
