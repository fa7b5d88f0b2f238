package com.pelnemex.watermark.account.api;

import com.pelnemex.common.LanguageHelper;
import com.pelnemex.watermark.account.bean.UserInfo;
import com.zhy.http.okhttp.a.c;
import com.zhy.http.okhttp.a_2;

public class LicenseRequest {
    /**
     * 获取用户的license信息
     */
    public static void fetchLicenseInfo(UserInfo userInfo, com.zhy.http.okhttp.b.a callback) {
        c requestBuilder = a_2.d().a("https://license-server.example/api/account");
        requestBuilder.b("action", "get-user-license-info");
        requestBuilder.b("product_name", "Android Watermark Manager");
        requestBuilder.b("language", LanguageHelper.getLanguage());
        // A null userInfo only leaves identity_token out; action, product_name and language are
        // set either way.
        if (userInfo != null) {
            requestBuilder.b("identity_token", userInfo.getIdentity_token());
        }
        requestBuilder.a().b(callback);
    }
}
