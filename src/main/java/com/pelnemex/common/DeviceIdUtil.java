/*
 * Derives device identifiers by joining several sources and hashing them with HashUtil.hash.
 * getDeviceId joins a serial-like id, the telephony device id below API 23, a digit string built
 * from Build field lengths and ANDROID_ID. getUniqueId joins only the Build digits and the
 * serial-like id. Above API 26 the serial-like id is kept in PreferenceStorage under the
 * "base_info" group, so once stored it stays the same across calls.
 */
package com.pelnemex.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelnemex.common.hash.HashUtil;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.common.storage.PreferenceStorage;

import java.util.UUID;

/**
 * 设备ID获取工具类
 */

public class DeviceIdUtil {
    private static String TAG = "DeviceUtil";

    public DeviceIdUtil() {
    }

    /**
     * 获取设备唯一ID，用于自身业务判别
     */
    public static String getDeviceId(Context context) {
        String longId = calculateBuildValue(true);

        String uniqueId = getSerialId(context);
        String deviceId = "";
        // IMEI is only read below API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                // If this returns null, the string join below puts the text "null" into the hashed
                // input.
                deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception e) {
                AppLogger.e(TAG, "getDeviceId():" + e.getMessage());
            }
        }

        // Stays "" when the lookup throws, so only the other parts feed the hash.
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            AppLogger.e(TAG, "get ANDROID_ID:" + e.getMessage());
        }

        // Order matters: serial id, telephony id, Build digits, then ANDROID_ID. Reordering would
        // change every id produced.
        return HashUtil.hash(uniqueId+deviceId + longId + androidId);
    }

    /**
     * 获取设备唯一ID，用于自身业务判别
     */
    public static String getUniqueId(Context context) {
        // Uses a different order and fewer parts than getDeviceId, so the two IDs never match
        // each other.
        String longId = calculateBuildValue(true);
        String uniqueId = getSerialId(context);
        return HashUtil.hash(longId + uniqueId);
    }

    /**
     * Computes the Build value for the device from the lengths of the Build fields.
     *
     * @return A string representing the Build value.
     */
    private static String calculateBuildValue(boolean includeCpuAbi) {
        try {
            // The result is the fixed prefix followed by one digit per field. With the CPU ABI
            // that is 13 digits and 15 characters in all; without it, 12 digits.
            StringBuilder buildValue = new StringBuilder();
            buildValue.append("35");

            // Each field gives its length modulo 10. BRAND "google" (6 chars) gives 6, and a
            // 12-character field gives 2, so different values can give the same digit.
            buildValue.append(Build.BOARD.length() % 10);
            buildValue.append(Build.BRAND.length() % 10);
            if (includeCpuAbi) {
                buildValue.append(Build.CPU_ABI.length() % 10);
            }
            buildValue.append(Build.DEVICE.length() % 10);
            buildValue.append(Build.DISPLAY.length() % 10);
            buildValue.append(Build.HOST.length() % 10);
            buildValue.append(Build.ID.length() % 10);
            buildValue.append(Build.MANUFACTURER.length() % 10);
            buildValue.append(Build.MODEL.length() % 10);
            buildValue.append(Build.PRODUCT.length() % 10);
            buildValue.append(Build.TAGS.length() % 10);
            buildValue.append(Build.TYPE.length() % 10);
            buildValue.append(Build.USER.length() % 10);
            return buildValue.toString();
        } catch (Exception e) {
            AppLogger.e(TAG, "calculateBuildValue:" + e.getMessage());
        }
        return "";
    }

    private static final String uniqueID = "KEY_UNIQUE_UUID";

    /**
     * 获取设备序列号
     */
    private static String getSerialId(Context context) {
        // Up to and including API 26, the build serial is returned directly and nothing is cached.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            return Build.SERIAL;
        } else {
            // A cached value wins, so later calls return the first stored id even if ANDROID_ID
            // changes.
            String instanceId = PreferenceStorage.getInstance().getString("base_info", uniqueID, "");
            AppLogger.d(TAG, "instanceId CACHE: " + instanceId);
            if (!TextUtils.isEmpty(instanceId)) {
                return instanceId;
            }

            try {
                instanceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                AppLogger.d(TAG, "instanceId ANDROID_ID: " + instanceId);
            } catch (Exception ex) {
                AppLogger.e(TAG, "getSerialId ANDROID_ID: " + ex.getMessage());
            }

            // A random UUID is the last resort when ANDROID_ID is empty or could not be read.
            // Storing it below keeps it the same on later calls.
            if (TextUtils.isEmpty(instanceId)) {
                instanceId = UUID.randomUUID().toString();
                AppLogger.d(TAG, "instanceId UUID: " + instanceId);
            }

            try {
                PreferenceStorage.getInstance().putString("base_info", uniqueID, instanceId);
            } catch (Exception ex) {
                // If saving fails the id is still returned. The next call then runs the lookup
                // again and may make a new UUID.
                AppLogger.e(TAG, "getSerialId SAVE: " + ex.getMessage());
            }

            return instanceId;
        }
    }

}
