/*
 * Checks whether the WeChat package is installed, by passing a package lookup to AppUtil.
 */
package com.pelnemex.auth.util;

import android.content.Context;

import com.pelnemex.common.AppUtil;

/**
 * 包名检测工具类
 */
public class PackageChecker {
    /**
     * 检测微信是否安装
     */
    public static boolean isWeChatInstalled(Context context) {
        return AppUtil.isPackageInstalled(context, "com.tencent.mm");
    }

}
