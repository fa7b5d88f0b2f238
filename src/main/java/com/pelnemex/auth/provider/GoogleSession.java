package com.pelnemex.auth.provider;

import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.logic.UrlHelper;
import com.pelnemex.common.RegionUtil;
import com.zhy.http.okhttp.a_2;

/**
 * Description: Google 换取 session
 */
public class GoogleSession {

    /**
     * This uses the same /sessions path as Facebook, but the token goes under id_token and no
     * account field is sent.
     */
    public static void requestSession(String userId, String token, com.zhy.http.okhttp.b.a callback) {
        String url = UrlHelper.getFullUrl("/sessions");
        com.zhy.http.okhttp.a.d requestBuilder = a_2.f().a(url);
        requestBuilder.b("unique_id", userId);
        requestBuilder.b("id_token", token);
        requestBuilder.b("brand", "ExampleBrand");
        requestBuilder.b("registed_app", AccountConfig.getInstance().getRegisteredApp());
        requestBuilder.b("language", RegionUtil.getLanguage());
        requestBuilder.b("provider", "google");
        requestBuilder.b("is_native", "1");
        requestBuilder.a().b(callback);
    }
}
