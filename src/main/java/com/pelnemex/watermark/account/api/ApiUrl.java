package com.pelnemex.watermark.account.api;

public class ApiUrl {
    public static String buildUrl(String url) {
        url = System.getProperty("pelnemex.passport.url", "https://account-server.example/api") + url;
        return url;
    }
}
