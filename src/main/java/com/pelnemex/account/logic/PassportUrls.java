package com.pelnemex.account.logic;

public class PassportUrls {

    private static String PASSPORT_ROOT_URI = "https://accounts.example/api";
    
    /**
     * Plain concatenation, so apiPath must begin with "/".
     */
    public static String buildUrl(String apiPath) {
        return PASSPORT_ROOT_URI + apiPath;
    }
}
