// Stand-in for the DingTalk share SDK (not served by any registry), a sign-in service that is not
// rebuilt: the auth request and its answer, which carries the code the passport exchanges.
package com.android.dingtalk.share.ddsharemodule.message;

public class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        /** The API level the DingTalk app must support to answer this request. */
        public int getSupportVersion() {
            return 1;
        }
    }

    public static class Resp extends BaseResp {
        public String code;
    }
}
