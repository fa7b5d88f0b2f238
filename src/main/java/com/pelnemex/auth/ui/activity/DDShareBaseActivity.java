/*
 * Receives DingTalk SDK callbacks. onCreate builds the API object with AuthConfig.dingAppKey and
 * passes it the launching intent, and onNewIntent does the same for intents sent to a running
 * instance, so the SDK calls back into onReq or onResp. onResp reports to the one listener held by
 * LoginCallbackManager and tags every result "Ding": error code 0 starts a code-for-session
 * request through DingTalkAuth, and every other code except -1 is reported as a failure. The
 * activity finishes after each response.
 */
package com.pelnemex.auth.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.pelnemex.auth.provider.DingTalkAuth;
import com.pelnemex.auth.session.LoginCallbackManager;
import com.pelnemex.auth.util.AuthConfig;

import okhttp3.Call;

public class DDShareBaseActivity extends Activity implements IDDAPIEventHandler {

    private IDDShareApi ddApi;
    String tag = DDShareBaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // 通过dd的id,构造IDDShareApi
            ddApi = DDShareApiFactory.createDDShareApi(DDShareBaseActivity.this, AuthConfig.dingAppKey, false);
            // 获取发送过来的消息
            ddApi.handleIntent(getIntent(), DDShareBaseActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this newest intent rather than the one that first
        // started the activity.
        setIntent(intent);
        // 获取发送过来的消息
        ddApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(final BaseResp resp) {
        final LoginCallbackManager.LoginListener listener = LoginCallbackManager.getInstance().getListener();
        // With no registered listener there is nothing to report to, so the screen just closes.
        if (listener == null) {
            finish();
            return;
        }
        int resultCode = resp.mErrCode;
        String msg = resp.mErrStr;
        // The cast runs before the switch, so every response delivered here must be a SendAuth.Resp.
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        switch (resultCode) {
            // Code -1 goes straight to finish() and calls no listener method, so the caller gets
            // neither onFailure nor onSuccess for it.
            case -1:
                break;
            case 0:
                listener.onLoginStart();
                String code = authResp.code;
                DingTalkAuth.requestSession(code, new com.zhy.http.okhttp.callback.StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        listener.onFailure("Ding", e.toString());
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        listener.onSuccess("Ding", response);
                    }
                });
                break;
            default:
                // Other codes become a failure whose message is the number, so -2 gives
                // onFailure("Ding", "-2").
                listener.onFailure("Ding", String.valueOf(resultCode));
                break;
        }
        finish();
    }


}
