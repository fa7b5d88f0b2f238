/*
 * Starts a DingTalk authorization through its share SDK and, as a separate step, trades the
 * returned authorization code for a session at the passport "/sessions" endpoint. login only
 * dispatches the request and returns nothing. The code arrives later through the SDK's response
 * path, and requestSession must then be called with it. The server's reply goes to the OkHttpUtils
 * callback the caller passes in.
 */
package com.pelnemex.auth.provider;

import android.app.Activity;
import android.widget.Toast;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.R;
import com.pelnemex.account.logic.PassportUrls;
import com.pelnemex.auth.util.AuthConfig;
import com.pelnemex.common.LanguageHelper;
import com.pelnemex.common.network.NetworkUtils;

/**
 * Description: 钉钉授权工具
 */
public class DingTalkAuth {

    public static void login(Activity activity) {
        IDDShareApi dingTalkApi = DDShareApiFactory.createDDShareApi(activity, AuthConfig.dingAppKey, false);
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "sns_login";
        request.state = "test";
        // The request is built before the checks, but it is sent only if all three pass in order:
        // network, installed app, then API level. Each failing check shows a toast and returns.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, activity.getString(R.string.account_not_net), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!dingTalkApi.isDDAppInstalled()) {
            Toast.makeText(activity, "未检测到钉钉客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        // getSupportVersion is the minimum DingTalk API level this auth request needs. If the
        // installed app reports a lower level, login stops instead of sending a request the app
        // cannot handle.
        if (request.getSupportVersion() > dingTalkApi.getDDSupportAPI()) {
            Toast.makeText(activity, "钉钉版本过低，不支持登录授权", Toast.LENGTH_SHORT).show();
            return;
        }
        dingTalkApi.sendReq(request);
    }

    /**
     * Form-posts the code as access_token, together with provider "dingtalk", the AuthConfig app
     * code, the language and the registered app.
     */
    public static void requestSession(String code, com.zhy.http.okhttp.callback.Callback callback) {
        String url = PassportUrls.buildUrl("/sessions");
        com.zhy.http.okhttp.builder.PostFormBuilder requestBuilder = com.zhy.http.okhttp.OkHttpUtils.post().url(url);
        requestBuilder.addParams("access_token", code);
        requestBuilder.addParams("provider", "dingtalk");
        requestBuilder.addParams("unique_id", "12345678");
        requestBuilder.addParams("is_native", "1");
        requestBuilder.addParams("account", AuthConfig.appCode);
        requestBuilder.addParams("brand", "ExampleBrand");
        requestBuilder.addParams("language", LanguageHelper.getLanguage());
        requestBuilder.addParams("registed_app", AccountConfig.getInstance().getRegisteredApp());
        requestBuilder.build().execute(callback);
    }
}
