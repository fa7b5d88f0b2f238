/*
 * Every public method ends in post, which takes the application context and queues a Toast on the
 * main Handler, so any thread may call it. Overloads that take a resource id resolve the string on
 * the caller's thread before posting. showLong, showError and showWarning use LENGTH_LONG; the
 * rest use LENGTH_SHORT.
 */
package com.pelnemex.common.toast;

import android.content.Context;
import android.widget.Toast;

import com.pelnemex.common.MainHandler;

/**
 * Toasts from any thread: each call is posted to the main thread. The names are those its callers
 * use; warnings, errors and long messages show long, the rest short.
 */
public class ToastUtils {

    private static void post(final Context context, final CharSequence text, final int duration) {
        // The application context is held instead of the caller's, so a queued toast does not keep
        // an Activity alive.
        final Context app = context.getApplicationContext();
        MainHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, text, duration).show();
            }
        });
    }

    public static void show(Context context, CharSequence text) { post(context, text, Toast.LENGTH_SHORT); }

    /**
     * context.getString throws Resources.NotFoundException if resId is not a string resource.
     */
    public static void show(Context context, int resId) { show(context, context.getString(resId)); }

    public static void showToast(Context context, CharSequence text) { show(context, text); }

    public static void showToast(Context context, int resId) { show(context, resId); }

    public static void showShort(Context context, int resId) { show(context, resId); }

    public static void showSuccess(Context context, int resId) { show(context, resId); }

    public static void showAsync(Context context, int resId) { show(context, resId); }

    public static void showText(Context context, CharSequence text) { show(context, text); }

    public static void showMessage(Context context, CharSequence text) { show(context, text); }

    public static void showLong(Context context, int resId) { post(context, context.getString(resId), Toast.LENGTH_LONG); }

    public static void showError(Context context, int resId) { showLong(context, resId); }

    public static void showWarning(Context context, CharSequence text) { post(context, text, Toast.LENGTH_LONG); }
}
