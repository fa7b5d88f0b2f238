// Stand-in for the DingTalk share SDK (not served by any registry), a sign-in service that is not
// rebuilt. The API hands a request to the DingTalk app's launch activity as extras and reads an
// auth answer back from the extras of the intent that reaches the app's DDShareActivity.
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;
import android.content.Intent;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;

public class DDShareApiFactory {
    static final String DD_PACKAGE = "com.alibaba.android.rimet";
    /** The API level this stand-in speaks; an installed DingTalk app is taken to support it. */
    static final int SUPPORT_API = 1;

    public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
        return new Api(context.getApplicationContext(), appId);
    }

    private static class Api implements IDDShareApi {
        private final Context context;
        private final String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean isDDAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(DD_PACKAGE, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public int getDDSupportAPI() {
            return isDDAppInstalled() ? SUPPORT_API : 0;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(DD_PACKAGE);
            if (intent == null || !(req instanceof SendAuth.Req)) return false;
            SendAuth.Req auth = (SendAuth.Req) req;
            intent.putExtra("dd_app_id", appId).putExtra("dd_caller", context.getPackageName())
                    .putExtra("dd_scope", auth.scope).putExtra("dd_state", auth.state)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IDDAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra("dd_err_code")) return false;
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.mErrCode = intent.getIntExtra("dd_err_code", -1);
            resp.mErrStr = intent.getStringExtra("dd_err_str");
            resp.code = intent.getStringExtra("dd_code");
            handler.onResp(resp);
            return true;
        }
    }
}
