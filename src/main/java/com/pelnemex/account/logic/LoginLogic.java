package com.pelnemex.account.logic;

import android.text.TextUtils;

import com.pelnemex.account.AccountManager;
import com.pelnemex.common.LanguageHelper;
import com.zhy.http.okhttp.a_2;

public class LoginLogic {

    /**
     * Password login at /sessions. A username containing '@' is sent as email; any other value,
     * including null or empty, is sent as telephone.
     */
    public static void login(String username, String password, com.zhy.http.okhttp.b.a stringCallback) {
        String url = PassportUrls.buildUrl("/sessions");
        com.zhy.http.okhttp.a.c client = a_2.d().a(url);
        
        if(!TextUtils.isEmpty(username) && username.contains("@")){
            client.b("email", username);
        }else {
            client.b("telephone", username);
        }

        client.b("password", password);
        client.b("language", LanguageHelper.getLanguage());
        client.b("brand", "ExampleBrand");
        client.a().b(stringCallback);
    }

    /**
     * Captcha login by phone at the same endpoint, which also sends the registered app from
     * AccountManager.
     */
    public static void loginByPhoneCaptcha(String countryCode, String telephone, String captcha, com.zhy.http.okhttp.b.a stringCallback) {
        String url = PassportUrls.buildUrl("/sessions");
        com.zhy.http.okhttp.a.c client = a_2.d().a(url);
        client.b("country_code", countryCode);
        client.b("telephone", telephone);
        client.b("captcha", captcha);
        client.b("language", LanguageHelper.getLanguage());
        client.b("brand", "ExampleBrand");
        client.b("registed_app", AccountManager.getInstance().getRegisteredApp());
        client.a().b(stringCallback);
    }
    
    /**
     * Captcha login by e-mail at the same endpoint, which also sends the registered app from
     * AccountManager.
     */
    public static void loginByEmailCaptcha(String email, String captcha, com.zhy.http.okhttp.b.a stringCallback) {
        String url = PassportUrls.buildUrl("/sessions");
        com.zhy.http.okhttp.a.c client = a_2.d().a(url);
        client.b("email", email);
        client.b("captcha", captcha);
        client.b("language", LanguageHelper.getLanguage());
        client.b("brand", "ExampleBrand");
        client.b("registed_app", AccountManager.getInstance().getRegisteredApp());
        client.a().b(stringCallback);
    }

    /**
     * The constant names are sent as the scene value, so renaming one changes the request.
     */
    public enum SceneType {
        register, login, resetpwd, bind
    }

    /**
     * Requests a phone captcha for the given scene. The brand comes from AccountManager settings.
     */
    public static void sendPhoneCaptcha(String countryCode, String phoneNum, SceneType scene, com.zhy.http.okhttp.b.a stringCallback) {
        String url = PassportUrls.buildUrl("/captchas");
        com.zhy.http.okhttp.a.c client = a_2.d().a(url);
        client.b("country_code", countryCode);
        client.b("telephone", phoneNum);
        client.b("scene", scene.name());
        client.b("language", LanguageHelper.getLanguage());
        client.b("brand", AccountManager.getInstance().getBrand());
        client.a().b(stringCallback);
    }
    
    /**
     * Requests an e-mail captcha for the given scene. The brand comes from AccountManager
     * settings.
     */
    public static void sendEmailCaptcha(String email, SceneType scene, com.zhy.http.okhttp.b.a stringCallback) {
        String url = PassportUrls.buildUrl("/captchas");
        com.zhy.http.okhttp.a.c client = a_2.d().a(url);
        client.b("email", email);
        client.b("scene", scene.name());
        client.b("language", LanguageHelper.getLanguage());
        client.b("brand", AccountManager.getInstance().getBrand());
        client.a().b(stringCallback);
    }
}
