package com.pelnemex.auth.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelnemex.auth.provider.WeChatAuth;
import com.pelnemex.auth.session.LoginCallbackManager;
import com.pelnemex.auth.util.AuthConfig;
import com.tencent.mm.opensdk.b.a;
import com.tencent.mm.opensdk.b.b;
import com.tencent.mm.opensdk.f.d;
import com.tencent.mm.opensdk.f.e;
import com.tencent.mm.opensdk.f.g;

import okhttp3.Call;

/**
 * Receives WeChat callbacks. Both onCreate and onNewIntent pass the intent to the same handler.
 */
public class WXEntryBaseActivity extends Activity implements e {

    private d api;

    String tag = WXEntryBaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = g.a(this, AuthConfig.wxAppId, false);
        api.a(getIntent(), WXEntryBaseActivity.this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the latest intent rather than the one that started the
        // activity.
        setIntent(intent);
        api.a(intent, this);
    }

    @Override
    public void a(a baseReq) {
        Log.i(tag, baseReq.toString());
    }

    @Override
    public void a(b baseResp) {
        final LoginCallbackManager.LoginListener listener = LoginCallbackManager.getInstance().getListener();
        if (listener == null) return;

        // Any non-zero code is reported as a failure, with the code converted to text.
        if (baseResp.a != 0) {
            listener.onFailure("WeChat", String.valueOf(baseResp.a));
            finish();
        } else {
            listener.onCancel();
            // The cast assumes every successful response here is a com.tencent.mm.opensdk.d.c.b.
            String code = ((com.tencent.mm.opensdk.d.c.b) baseResp).e;
            // The request is asynchronous, and the final listener receives the result even after
            // the activity has finished.
            WeChatAuth.requestSessionByCode(code, new com.zhy.http.okhttp.b.b() {
                @Override
                public void a(Call call, Exception e, int i) {
                    listener.onFailure("WeChat", e.toString());
                }

                @Override
                public void a(String response, int i) {
                    Log.d(tag, "wechat login success");
                    listener.onSuccess("WeChat", response);
                }
            });
        }
        finish();
    }

}
