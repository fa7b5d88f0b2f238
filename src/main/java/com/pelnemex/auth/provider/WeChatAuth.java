package com.pelnemex.auth.provider;

import android.app.Activity;
import android.widget.Toast;

import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.AccountResources;
import com.pelnemex.account.logic.UrlHelper;
import com.pelnemex.auth.util.AuthConfig;
import com.pelnemex.auth.util.PackageChecker;
import com.pelnemex.common.RegionUtil;
import com.pelnemex.common.network.NetworkUtils;
import com.tencent.mm.opensdk.f.g;
import com.zhy.http.okhttp.a_2;

/**
 * Description: 微信授权工具
 */
public class WeChatAuth {

    public static void login(Activity activity) {
        com.tencent.mm.opensdk.f.d wxApi = g.a(activity, AuthConfig.wxAppId, false);
        wxApi.a(AuthConfig.wxAppId);
        com.tencent.mm.opensdk.d.c.a request = new com.tencent.mm.opensdk.d.c.a();
        request.c = "snsapi_userinfo";
        request.d = "wechat_sdk_demo_test";
        // Network is checked before the WeChat client. Each failure shows a toast and returns, so
        // the request is never handed to the WeChat API.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, activity.getString(AccountResources.string.account_not_net), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!PackageChecker.isWeChatInstalled(activity)) {
            Toast.makeText(activity, "未检测到微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        wxApi.a(request);
    }

    /**
     * This uses its own endpoint, /wechat/sessions/code, with provider "weixin". account is
     * AuthConfig.appName, unlike DingTalk's appCode, and is_native is not sent.
     */
    public static void requestSessionByCode(String code, com.zhy.http.okhttp.b.a callback) {
        String url = UrlHelper.getFullUrl("/wechat/sessions/code");
        com.zhy.http.okhttp.a.d requestBuilder = a_2.f().a(url);
        requestBuilder.b("code", code);
        requestBuilder.b("account", AuthConfig.appName);
        requestBuilder.b("provider", "weixin");
        requestBuilder.b("language", RegionUtil.getLanguage());
        requestBuilder.b("brand", "ExampleBrand");
        requestBuilder.b("registed_app", AccountConfig.getInstance().getRegisteredApp());
        requestBuilder.a().b(callback);
    }
}
