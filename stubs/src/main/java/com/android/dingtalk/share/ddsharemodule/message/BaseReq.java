// Stand-in for the DingTalk share SDK (not served by any registry), a sign-in service that is not
// rebuilt: a request sent to the DingTalk app.
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseReq {
}
