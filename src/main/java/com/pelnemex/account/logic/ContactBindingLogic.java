/*
 * Binds a phone number or e-mail address to a user account with a PUT form request, authorised by
 * the user's token. The outcome goes to the given callback.
 */
package com.pelnemex.account.logic;

import android.text.TextUtils;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.FormBody;

public class ContactBindingLogic {

    public static void bindContact(String uid, String token, String contact, String captcha, String countryCode, com.zhy.http.okhttp.callback.Callback stringCallback) {
        String url = PassportUrls.buildUrl("/users/" + uid + "/bindings/contactinfo");
        com.zhy.http.okhttp.builder.OtherRequestBuilder requestBuilder = OkHttpUtils.put().url(url);
        FormBody.Builder builder = new FormBody.Builder();
        // A country code means the contact is a phone number, otherwise an e-mail address
        if(!TextUtils.isEmpty(countryCode)) {
            builder.add("telephone", contact);
            builder.add("country_code", countryCode);
            builder.add("captcha", captcha);
        }else {
            builder.add("email", contact);
            builder.add("captcha", captcha);
        }
        // The token is sent as "Bearer " plus the token, so an empty token still sends the prefix.
        requestBuilder.addHeader("authorization", "Bearer " + token);
        requestBuilder.requestBody(builder.build()).build().execute(stringCallback);
    }
  
}
