// Stand-in for okhttputils (com.zhy:okhttputils 2.6.x), written for this project: a request with
// another method (PUT here) and a caller-supplied body.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.RequestBody;

public class OtherRequestBuilder extends OkHttpRequestBuilder<OtherRequestBuilder> {

    private final String method;
    private RequestBody requestBody;

    public OtherRequestBuilder(String method) {
        this.method = method;
    }

    /**
     * Only a RequestBody is taken here; okhttputils also accepts a string as the body.
     */
    public OtherRequestBuilder requestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    @Override
    public RequestCall build() {
        return new RequestCall(newRequest().method(method, requestBody).build());
    }
}
