package com.pelnemex.account.logic;

import android.text.TextUtils;

import com.pelnemex.account.AccountManager;
import com.pelnemex.common.LanguageHelper;
import com.zhy.http.okhttp.a_2;

public class RegisterLogic {
    
    /**
     * Phone registration at /users, which needs a captcha and sends the registered app.
     */
    public static void registerByPhone(String countryCode, String phone, String captcha, String password, com.zhy.http.okhttp.b.a stringCallback) {
        String url = PassportUrls.buildUrl("/users");
        com.zhy.http.okhttp.a.c client = a_2.d().a(url);
        client.b("country_code", countryCode);
        client.b("telephone", phone);
        client.b("captcha", captcha);
        client.b("password", password);
        client.b("language", LanguageHelper.getLanguage());
        client.b("brand", "ExampleBrand");
        client.b("registed_app", AccountManager.getInstance().getRegisteredApp());
        client.a().b(stringCallback);
    }

    /**
     * E-mail registration at /users. With a captcha one password is sent; otherwise the same
     * password fills both fields.
     */
    public static void registerByEmail(String email, String captcha, String password, com.zhy.http.okhttp.b.a stringCallback) {
        String url = PassportUrls.buildUrl("/users");
        com.zhy.http.okhttp.a.c client = a_2.d().a(url);
        client.b("email", email);
        // Without a captcha the password is sent twice for confirmation
        if(!TextUtils.isEmpty(captcha)){
            client.b("captcha", captcha);
            client.b("password", password);
        }else {
            client.b("password", password);
            client.b("password2", password);
        }
        client.b("language", LanguageHelper.getLanguage());
        client.b("brand", "ExampleBrand");
        client.b("registed_app", AccountManager.getInstance().getRegisteredApp());
        client.a().b(stringCallback);
    }
}
