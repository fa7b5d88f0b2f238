package com.pelnemex.auth.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.dingtalk.share.ddsharemodule.a_2;
import com.android.dingtalk.share.ddsharemodule.c;
import com.android.dingtalk.share.ddsharemodule.d;
import com.android.dingtalk.share.ddsharemodule.message.b;
import com.android.dingtalk.share.ddsharemodule.message.e;
import com.pelnemex.auth.provider.DingTalkAuth;
import com.pelnemex.auth.session.LoginCallbackManager;
import com.pelnemex.auth.util.AuthConfig;

import okhttp3.Call;

/**
 * Receives DingTalk callbacks. Each intent, first or new, goes through the same handler call.
 */
public class DDShareBaseActivity extends Activity implements c {

    private d ddApi;
    String tag = DDShareBaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // 通过dd的id,构造d
            ddApi = a_2.a(DDShareBaseActivity.this, AuthConfig.dingAppKey, false);
            // 获取发送过来的消息
            ddApi.a(getIntent(), DDShareBaseActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the latest intent rather than the one that started the
        // activity.
        setIntent(intent);
        // 获取发送过来的消息
        ddApi.a(intent, this);
    }

    @Override
    public void a(com.android.dingtalk.share.ddsharemodule.message.a req) {

    }

    /**
     * Only result code 0 requests a session. -1 notifies nobody, and any other code is reported as
     * a failure with the code as text.
     */
    @Override
    public void a(final b resp) {
        final LoginCallbackManager.LoginListener listener = LoginCallbackManager.getInstance().getListener();
        if (listener == null) return;
        int resultCode = resp.a;
        String msg = resp.b;
        // The cast runs before the switch, so every response delivered here must be an e.b.
        e.b authResp = (e.b) resp;
        switch (resultCode) {
            case -1:
                break;
            case 0:
                listener.onCancel();
                String code = authResp.d;
                // The listener is captured as a final local, so these callbacks still reach it
                // after finish() below has closed the activity.
                DingTalkAuth.requestSession(code, new com.zhy.http.okhttp.b.b() {
                    @Override
                    public void a(Call call, Exception e, int i) {
                        listener.onFailure("Ding", e.toString());
                    }

                    @Override
                    public void a(String response, int i) {
                        listener.onSuccess("Ding", response);
                    }
                });
                break;
            default:
                listener.onFailure("Ding", String.valueOf(resultCode));
                break;
        }
        // Runs for every result code, including -1, so the activity never outlives one response.
        finish();
    }


}
