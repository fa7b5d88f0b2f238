/*
 * Wraps ContextCompat permission checks. The single check feeds both the any-denied test and the
 * denied-list builder. allGranted reads the result array from a permission request callback.
 */
package com.pelnemex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请、检测等工具类
 */

public class PermissionUtil {

    /**
     * 批量检查权限申请的结果，是否存在任一拒绝的结果
     */
    public static boolean anyPermissionDenied(Context context, String... permissions) {
        // An empty argument list returns false.
        for (String permission : permissions) {
            if (isPermissionDenied(context, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否存在权限拒绝
     */
    public static boolean isPermissionDenied(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * 获取所有拒绝的权限列表
     *
     * @return 所有拒绝的权限
     */
    public static String[] getDeniedPermissions(Context context, final String... permissions) {
        List<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            if (isPermissionDenied(context, permission)) {
                deniedList.add(permission);
            }
        }
        // When nothing is denied the result is null rather than an empty array, so callers must
        // null-check.
        if (deniedList.size() == 0) {
            return null;
        } else {
            return deniedList.toArray(new String[deniedList.size()]);
        }
    }

    /**
     * 权限回调中，判断授予的权限数组中是否是全部授予
     */
    public static boolean allGranted(int[] grantResults) {
        // An empty results array returns true.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否需要在使用时来请权限的API
     */
    public static boolean isAtLeastMarshmallow() {
        // Runtime permission requests apply from API 23 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
