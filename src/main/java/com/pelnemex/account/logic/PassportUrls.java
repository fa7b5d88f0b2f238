package com.pelnemex.account.logic;

public class PassportUrls {

    private static String PASSPORT_ROOT_URI = "https://accounts.example/api";
    
    /**
     * Plain concatenation, so apiPath must begin with "/". The root can be set with the system
     * property pelnemex.passport.url.
     */
    public static String buildUrl(String apiPath) {
        return System.getProperty("pelnemex.passport.url", PASSPORT_ROOT_URI) + apiPath;
    }
}
