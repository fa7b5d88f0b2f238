package com.pelnemex.auth.provider;

import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.logic.UrlHelper;
import com.pelnemex.auth.util.AuthConfig;
import com.pelnemex.common.RegionUtil;
import com.zhy.http.okhttp.a_2;

/**
 * Description: Facebook 换取 session
 */
public class FacebookSession {

    /**
     * The Facebook user id goes as unique_id and the token as access_token, with provider
     * "facebook".
     */
    public static void requestSession(String userId, String token, com.zhy.http.okhttp.b.a callback) {
        String url = UrlHelper.getFullUrl("/sessions");
        com.zhy.http.okhttp.a.d requestBuilder = a_2.f().a(url);
        requestBuilder.b("unique_id", userId);
        requestBuilder.b("access_token", token);
        requestBuilder.b("brand", "ExampleBrand");
        requestBuilder.b("registed_app", AccountConfig.getInstance().getRegisteredApp());
        requestBuilder.b("language", RegionUtil.getLanguage());
        requestBuilder.b("provider", "facebook");
        requestBuilder.b("is_native", "1");
        // account is left out entirely when sessionToken is null or empty, rather than being sent
        // blank.
        if (AuthConfig.sessionToken != null && !AuthConfig.sessionToken.isEmpty()) {
            requestBuilder.b("account", AuthConfig.sessionToken);
        }
        requestBuilder.a().b(callback);
    }
}
