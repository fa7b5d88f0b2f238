/*
 * Sends a form POST to the license endpoint asking for one user's license info, and hands the
 * response to the caller's callback.
 */
package com.pelnemex.watermark.account.api;

import com.pelnemex.common.LanguageHelper;
import com.pelnemex.watermark.account.bean.UserInfo;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.OkHttpUtils;

public class LicenseRequest {
    /**
     * 获取用户的license信息
     */
    public static void fetchLicenseInfo(UserInfo userInfo, com.zhy.http.okhttp.callback.Callback callback) {
        // A system property overrides the endpoint; otherwise the built-in default is used.
        PostFormBuilder requestBuilder = OkHttpUtils.post().url(System.getProperty("pelnemex.license.url", "https://license-server.example/api/account"));
        requestBuilder.addParams("action", "get-user-license-info");
        requestBuilder.addParams("product_name", "Android Watermark Manager");
        requestBuilder.addParams("language", LanguageHelper.getLanguage());
        // With a null user the request is still sent, only without an identity token.
        if (userInfo != null) {
            requestBuilder.addParams("identity_token", userInfo.getIdentity_token());
        }
        requestBuilder.build().execute(callback);
    }
}
