/*
 * Builds a VIEW intent on QQ's link scheme with the group key and reports whether an activity
 * could be started.
 */
package com.pelnemex.watermark.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a QQ group in the QQ app through QQ's own link scheme.
 */
public class QqHelper {

    /** False when no app on the device handles the link (QQ is not installed). */
    public static boolean joinGroup(Activity activity, String key) {
        // key is appended unchanged to the end of the already-encoded link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        // Any exception from startActivity, including finding no matching activity, becomes false.
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
