/*
 * Starts WeChat authorization through the open SDK and, separately, exchanges the returned code
 * for a session at the passport "/wechat/sessions/code" endpoint. login only dispatches the
 * request. The code arrives through the SDK's response path, after which requestSessionByCode
 * posts it with provider "weixin" and the app name as account, and reports the reply to the given
 * callback.
 */
package com.pelnemex.auth.provider;

import android.app.Activity;
import android.widget.Toast;

import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.R;
import com.pelnemex.account.logic.PassportUrls;
import com.pelnemex.auth.util.AuthConfig;
import com.pelnemex.auth.util.PackageChecker;
import com.pelnemex.common.LanguageHelper;
import com.pelnemex.common.network.NetworkUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;

/**
 * Description: 微信授权工具
 */
public class WeChatAuth {

    public static void login(Activity activity) {
        IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, AuthConfig.wxAppId, false);
        // The app id is registered with the SDK before the network and install checks, so
        // registration runs on every login call, even when no request is sent.
        wxApi.registerApp(AuthConfig.wxAppId);
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = "wechat_sdk_demo_test";
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, activity.getString(R.string.account_not_net), Toast.LENGTH_SHORT).show();
            return;
        }
        // Unlike the DingTalk flow, installation is detected with PackageChecker rather than the
        // SDK, and no supported-API-level check is made before sending.
        if (!PackageChecker.isWeChatInstalled(activity)) {
            Toast.makeText(activity, "未检测到微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        wxApi.sendReq(request);
    }

    public static void requestSessionByCode(String code, com.zhy.http.okhttp.callback.Callback callback) {
        String url = PassportUrls.buildUrl("/wechat/sessions/code");
        com.zhy.http.okhttp.builder.PostFormBuilder requestBuilder = OkHttpUtils.post().url(url);
        requestBuilder.addParams("code", code);
        requestBuilder.addParams("account", AuthConfig.appName);
        requestBuilder.addParams("provider", "weixin");
        requestBuilder.addParams("language", LanguageHelper.getLanguage());
        requestBuilder.addParams("brand", "ExampleBrand");
        requestBuilder.addParams("registed_app", AccountConfig.getInstance().getRegisteredApp());
        requestBuilder.build().execute(callback);
    }
}
