// Stand-in for the DingTalk share SDK (not served by any registry), a sign-in service that is not
// rebuilt: the app's callback for requests and responses handed on by IDDShareApi.handleIntent.
package com.android.dingtalk.share.ddsharemodule;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;

public interface IDDAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
