package com.pelnemex.auth.provider;

import android.app.Activity;
import android.widget.Toast;

import com.android.dingtalk.share.ddsharemodule.a_2;
import com.android.dingtalk.share.ddsharemodule.message.e;
import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.AccountResources;
import com.pelnemex.account.logic.UrlHelper;
import com.pelnemex.auth.util.AuthConfig;
import com.pelnemex.common.RegionUtil;
import com.pelnemex.common.network.NetworkUtils;

/**
 * Description: 钉钉授权工具
 */
public class DingTalkAuth {

    public static void login(Activity activity) {
        com.android.dingtalk.share.ddsharemodule.d dingTalkApi = a_2.a(activity, AuthConfig.dingAppKey, false);
        e.a request = new e.a();
        request.b = "sns_login";
        request.c = "test";
        // Checks run in order: network, client installed, then client version. Any failure shows a
        // toast and returns before the request is sent.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, activity.getString(AccountResources.string.account_not_net), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!dingTalkApi.a()) {
            Toast.makeText(activity, "未检测到钉钉客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        // When this check fails, the toast reports the installed DingTalk client as too old.
        if (request.c() > dingTalkApi.b()) {
            Toast.makeText(activity, "钉钉版本过低，不支持登录授权", Toast.LENGTH_SHORT).show();
            return;
        }
        dingTalkApi.a(request);
    }

    /**
     * The DingTalk code goes under access_token on the shared /sessions path, and the provider
     * value tells it apart from Facebook and Google. Here account comes from AuthConfig.appCode.
     */
    public static void requestSession(String code, com.zhy.http.okhttp.b.a callback) {
        String url = UrlHelper.getFullUrl("/sessions");
        com.zhy.http.okhttp.a.d requestBuilder = com.zhy.http.okhttp.a_2.f().a(url);
        requestBuilder.b("access_token", code);
        requestBuilder.b("provider", "dingtalk");
        requestBuilder.b("unique_id", "12345678");
        requestBuilder.b("is_native", "1");
        requestBuilder.b("account", AuthConfig.appCode);
        requestBuilder.b("brand", "ExampleBrand");
        requestBuilder.b("language", RegionUtil.getLanguage());
        requestBuilder.b("registed_app", AccountConfig.getInstance().getRegisteredApp());
        requestBuilder.a().b(callback);
    }
}
