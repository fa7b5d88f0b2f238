// Stand-in for the DingTalk share SDK (not served by any registry), a sign-in service that is not
// rebuilt: an answer from the DingTalk app (0 = ok, -1 = common error, -2 = user cancel).
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseResp {
    public int mErrCode;
    public String mErrStr;
}
