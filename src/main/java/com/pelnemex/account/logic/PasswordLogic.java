/*
 * Changes a user's password with a PUT form to /users/{uid}/passwords. It sends the new password
 * and its repeat as password and password2, with the user's token as a bearer authorization
 * header; the response goes to the callback.
 */
package com.pelnemex.account.logic;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.FormBody;

public class PasswordLogic {

    public static void changePassword(String uid, String token, String password, String password2, com.zhy.http.okhttp.callback.Callback stringCallback) {
        String url = PassportUrls.buildUrl("/users/" + uid + "/passwords");
        com.zhy.http.okhttp.builder.OtherRequestBuilder requestBuilder = OkHttpUtils.put().url(url);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("password", password);
        builder.add("password2", password2);
        requestBuilder.addHeader("authorization", "Bearer " + token);
        requestBuilder.requestBody(builder.build()).build().execute(stringCallback);
    }
}
