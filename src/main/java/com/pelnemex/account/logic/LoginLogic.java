/*
 * Builds the account service's session and captcha requests as POST forms and sends each one,
 * handing the result to the given callback. Every request carries the current language and the
 * brand from AccountManager. The captcha logins also send the registered-app name under the key
 * registed_app, which password login and the captcha requests leave out. Captcha requests state
 * their purpose through SceneType.
 */
package com.pelnemex.account.logic;

import android.text.TextUtils;

import com.pelnemex.account.AccountManager;
import com.pelnemex.common.LanguageHelper;
import com.zhy.http.okhttp.OkHttpUtils;

public class LoginLogic {

    public static void login(String username, String password, com.zhy.http.okhttp.callback.Callback stringCallback) {
        String url = PassportUrls.buildUrl("/sessions");
        com.zhy.http.okhttp.builder.PostFormBuilder client = OkHttpUtils.post().url(url);
        
        // A username containing "@" is sent as email; anything else, including an empty or null
        // username, is sent as telephone, so a string of digits goes as a phone number.
        if(!TextUtils.isEmpty(username) && username.contains("@")){
            client.addParams("email", username);
        }else {
            client.addParams("telephone", username);
        }

        client.addParams("password", password);
        client.addParams("language", LanguageHelper.getLanguage());
        client.addParams("brand", AccountManager.getInstance().getBrand());
        client.build().execute(stringCallback);
    }

    /**
     * The country code and phone number go as separate fields, and no password is included.
     */
    public static void loginByPhoneCaptcha(String countryCode, String telephone, String captcha, com.zhy.http.okhttp.callback.Callback stringCallback) {
        String url = PassportUrls.buildUrl("/sessions");
        com.zhy.http.okhttp.builder.PostFormBuilder client = OkHttpUtils.post().url(url);
        client.addParams("country_code", countryCode);
        client.addParams("telephone", telephone);
        client.addParams("captcha", captcha);
        client.addParams("language", LanguageHelper.getLanguage());
        client.addParams("brand", AccountManager.getInstance().getBrand());
        client.addParams("registed_app", AccountManager.getInstance().getRegisteredApp());
        client.build().execute(stringCallback);
    }
    
    public static void loginByEmailCaptcha(String email, String captcha, com.zhy.http.okhttp.callback.Callback stringCallback) {
        String url = PassportUrls.buildUrl("/sessions");
        com.zhy.http.okhttp.builder.PostFormBuilder client = OkHttpUtils.post().url(url);
        client.addParams("email", email);
        client.addParams("captcha", captcha);
        client.addParams("language", LanguageHelper.getLanguage());
        client.addParams("brand", AccountManager.getInstance().getBrand());
        client.addParams("registed_app", AccountManager.getInstance().getRegisteredApp());
        client.build().execute(stringCallback);
    }

    /**
     * Each constant's name is sent verbatim as the scene value, so renaming one changes the
     * request.
     */
    public enum SceneType {
        register, login, resetpwd, bind
    }

    public static void sendPhoneCaptcha(String countryCode, String phoneNum, SceneType scene, com.zhy.http.okhttp.callback.Callback stringCallback) {
        String url = PassportUrls.buildUrl("/captchas");
        com.zhy.http.okhttp.builder.PostFormBuilder client = OkHttpUtils.post().url(url);
        client.addParams("country_code", countryCode);
        client.addParams("telephone", phoneNum);
        // A null scene throws NullPointerException here, before any request is sent.
        client.addParams("scene", scene.name());
        client.addParams("language", LanguageHelper.getLanguage());
        client.addParams("brand", AccountManager.getInstance().getBrand());
        client.build().execute(stringCallback);
    }
    
    public static void sendEmailCaptcha(String email, SceneType scene, com.zhy.http.okhttp.callback.Callback stringCallback) {
        String url = PassportUrls.buildUrl("/captchas");
        com.zhy.http.okhttp.builder.PostFormBuilder client = OkHttpUtils.post().url(url);
        client.addParams("email", email);
        client.addParams("scene", scene.name());
        client.addParams("language", LanguageHelper.getLanguage());
        client.addParams("brand", AccountManager.getInstance().getBrand());
        client.build().execute(stringCallback);
    }
}
