/*
 * Opens store pages and URLs through ACTION_VIEW intents, checks whether packages are installed
 * and builds a FileProvider authority name. openMarketDetails tries a market: URI first and falls
 * back to openGooglePlay. That goes through openUrl with a web URL, where a failure is only
 * printed.
 */
package com.pelnemex.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 应用管理相关
 */
public class AppUtil {

    /**
     * 打开Google Play 被安装的详情页
     */
    public static void openMarketDetails(Context context, String pkgName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
            // NEW_TASK lets a context that is not an Activity, such as the application context,
            // start the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, for example when no app handles market: URIs, falls back to the web
            // store page.
            openGooglePlay(context, pkgName);
        }
    }

    /**
     * 打开Google Play
     */
    public static void openGooglePlay(Context context, String targetPackageName) {
        openUrl(context, "https://play.google.com/store/apps/details?id=" + targetPackageName);
    }

    /**
     * 使用浏览器打开指定的网址
     *
     * @param context 上下文
     * @param url     目标网址
     */
    public static void openUrl(Context context, String url) {
        if (url == null) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用是否被安装
     *
     * @param context      上下文
     * @param packageName 包名
     * @return {@code true} : 应用存在 <br> {@code false} : 应用不存在
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for an unknown package, and the catch below
        // turns that into false.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 获取文件共享的authority
     */
    public static String getFileProviderAuthority(Context context) {
        // A package "com.example.app" gives "com.example.app.fileProvider".
        return context.getPackageName() + ".fileProvider";
    }
}
