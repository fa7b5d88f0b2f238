/*
 * Receives WeChat SDK callbacks. onCreate creates the API object with AuthConfig.wxAppId and hands
 * it the launching intent, and onNewIntent hands over later intents, so the SDK calls onReq or
 * onResp. onResp reports to the listener held by LoginCallbackManager under the tag "WeChat". A
 * non-OK code is sent to the listener as a failure, and an OK code starts a code-for-session
 * exchange through WeChatAuth. The activity finishes after each response.
 */
package com.pelnemex.auth.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelnemex.auth.provider.WeChatAuth;
import com.pelnemex.auth.session.LoginCallbackManager;
import com.pelnemex.auth.util.AuthConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.Call;

public class WXEntryBaseActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    String tag = WXEntryBaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, AuthConfig.wxAppId, false);
        api.handleIntent(getIntent(), WXEntryBaseActivity.this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the intent that is being handled now.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming requests are only logged.
        Log.i(tag, baseReq.toString());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        final LoginCallbackManager.LoginListener listener = LoginCallbackManager.getInstance().getListener();
        if (listener == null) {
            finish();
            return;
        }

        // Any code other than ERR_OK goes out as its number, so -2 gives onFailure("WeChat",
        // "-2").
        if (baseResp.errCode != BaseResp.ErrCode.ERR_OK) {
            listener.onFailure("WeChat", String.valueOf(baseResp.errCode));
            finish();
        } else {
            listener.onLoginStart();
            // The cast assumes every successful response here is a SendAuth.Resp.
            String code = ((SendAuth.Resp) baseResp).code;
            // On success the raw response string is passed to the listener. On error the exception
            // text is passed instead.
            WeChatAuth.requestSessionByCode(code, new com.zhy.http.okhttp.callback.StringCallback() {
                @Override
                public void onError(Call call, Exception e, int i) {
                    listener.onFailure("WeChat", e.toString());
                }

                @Override
                public void onResponse(String response, int i) {
                    Log.d(tag, "wechat login success");
                    listener.onSuccess("WeChat", response);
                }
            });
        }
        finish();
    }

}
