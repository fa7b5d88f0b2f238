// Stand-in for okhttputils (com.zhy:okhttputils 2.6.x), written for this project: the result
// callback. onError and onResponse are called on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * okhttputils also calls onBefore, onAfter and inProgress on its callbacks; this stub has no such
 * hooks and never calls them.
 */
public abstract class Callback<T> {

    /** Runs on the worker thread; false sends the response to onError. */
    public boolean validateReponse(Response response, int id) {
        return response.isSuccessful();
    }

    /** Runs on the worker thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
