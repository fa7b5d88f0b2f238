/*
 * Holds app-wide mutable static settings. The entry activities read wxAppId and dingAppKey from
 * here when they create their SDK APIs.
 */
package com.pelnemex.auth.util;

public class AuthConfig {
    public static String appName = "YOUR_APP_NAME";
    public static String appCode = "YOUR_APP_NAME";
    public static String sessionToken = null;
    public static String wxAppId = "YOUR_WECHAT_APP_ID";
    public static String dingAppKey = "YOUR_DINGTALK_APP_KEY";
    public static String googleClientId = "YOUR_GOOGLE_CLIENT_ID";
}
