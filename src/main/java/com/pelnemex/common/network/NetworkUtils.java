/*
 * Every method goes through activeNetwork and treats a missing service, no active network or a
 * network that is not connected as offline. getNetType then sorts a connected network into Wi-Fi
 * or everything else. isConnected and isWifiConnected are thin views over the other two methods.
 */
package com.pelnemex.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's connection.
 */
public class NetworkUtils {
    /** getNetType's answers. */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and that is mapped to no network rather than a crash.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // An active network can exist while still connecting, so isConnected is checked too.
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        return getNetType(context) == TYPE_WIFI;
    }

    /** TYPE_WIFI, TYPE_MOBILE for any other connection, or TYPE_NONE. */
    public static int getNetType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // Any type other than Wi-Fi, e.g. Ethernet or Bluetooth tethering, counts as TYPE_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }
}
