/*
 * Creates accounts with a POST form to /users, either by phone with a captcha or by e-mail. Each
 * request adds the language, brand and registered-app name from AccountManager, and the response
 * goes to the callback.
 */
package com.pelnemex.account.logic;

import android.text.TextUtils;

import com.pelnemex.account.AccountManager;
import com.pelnemex.common.LanguageHelper;
import com.zhy.http.okhttp.OkHttpUtils;

public class RegisterLogic {
    
    /**
     * Phone registration always sends the captcha, even when it is empty, with the country code
     * and number in separate fields.
     */
    public static void registerByPhone(String countryCode, String phone, String captcha, String password, com.zhy.http.okhttp.callback.Callback stringCallback) {
        String url = PassportUrls.buildUrl("/users");
        com.zhy.http.okhttp.builder.PostFormBuilder client = OkHttpUtils.post().url(url);
        client.addParams("country_code", countryCode);
        client.addParams("telephone", phone);
        client.addParams("captcha", captcha);
        client.addParams("password", password);
        client.addParams("language", LanguageHelper.getLanguage());
        client.addParams("brand", AccountManager.getInstance().getBrand());
        client.addParams("registed_app", AccountManager.getInstance().getRegisteredApp());
        client.build().execute(stringCallback);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one selects the password2 branch.
     */
    public static void registerByEmail(String email, String captcha, String password, com.zhy.http.okhttp.callback.Callback stringCallback) {
        String url = PassportUrls.buildUrl("/users");
        com.zhy.http.okhttp.builder.PostFormBuilder client = OkHttpUtils.post().url(url);
        client.addParams("email", email);
        // Without a captcha the password is sent twice for confirmation
        if(!TextUtils.isEmpty(captcha)){
            client.addParams("captcha", captcha);
            client.addParams("password", password);
        }else {
            client.addParams("password", password);
            client.addParams("password2", password);
        }
        client.addParams("language", LanguageHelper.getLanguage());
        client.addParams("brand", AccountManager.getInstance().getBrand());
        client.addParams("registed_app", AccountManager.getInstance().getRegisteredApp());
        client.build().execute(stringCallback);
    }
}
