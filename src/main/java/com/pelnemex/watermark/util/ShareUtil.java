/*
 * Builds plain-text ACTION_SEND intents in textIntent and either offers them through the system
 * chooser or pins them to one app's package in shareTo. Each named wrapper only fixes that
 * package, and the wrappers that take an image attach it as a stream. Results come back as a
 * StartResult instead of exceptions.
 */
package com.pelnemex.watermark.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelnemex.common.AppUtil;

/**
 * Shares text from the account page, either to one social app or through the system chooser.
 */
public class ShareUtil {

    /**
     * NotInstalled when the package check fails, Success when startActivity returned, and Unknown
     * when it threw.
     */
    public enum StartResult {
        Unknown, Success, NotInstalled
    }

    /** The system share chooser, titled title, for text with appName as its subject. */
    public static void shareGeneric(Context context, String appName, String title, String text) {
        Intent chooser = Intent.createChooser(textIntent(appName, text), title);
        // NEW_TASK lets a non-activity context start the chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static StartResult shareToFacebook(Activity activity, String text, Uri image) {
        return shareTo(activity, "com.facebook.katana", text, image);
    }

    public static StartResult shareToTwitter(Activity activity, String text, Uri image) {
        return shareTo(activity, "com.twitter.android", text, image);
    }

    public static StartResult shareToWeibo(Activity activity, String text, Uri image) {
        return shareTo(activity, "com.sina.weibo", text, image);
    }

    public static StartResult shareToWeixin(Activity activity, String text) {
        return shareTo(activity, "com.tencent.mm", text, null);
    }

    public static StartResult shareToDouban(Activity activity, String text) {
        return shareTo(activity, "com.douban.frodo", text, null);
    }

    public static StartResult shareToGoogle(Activity activity, String text) {
        return shareTo(activity, "com.google.android.apps.plus", text, null);
    }

    private static Intent textIntent(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // shareTo passes null, so pinned shares carry no subject.
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    private static StartResult shareTo(Activity activity, String packageName, String text, Uri image) {
        // Checked first so a missing app is reported as NotInstalled rather than as a failed
        // start.
        if (!AppUtil.isPackageInstalled(activity, packageName)) {
            return StartResult.NotInstalled;
        }
        Intent intent = textIntent(null, text);
        // Only activities of this package can receive the intent.
        intent.setPackage(packageName);
        if (image != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, image);
        }
        // Any exception, such as the app having no matching share activity, becomes Unknown.
        try {
            activity.startActivity(intent);
            return StartResult.Success;
        } catch (Exception e) {
            return StartResult.Unknown;
        }
    }
}
