/*
 * Prefixes a path with the base URL from a system property, or with the default when the property
 * is unset.
 */
package com.pelnemex.watermark.account.api;

public class ApiUrl {
    public static String buildUrl(String path) {
        return System.getProperty("pelnemex.passport.url", "https://account-server.example/api") + path;
    }
}
