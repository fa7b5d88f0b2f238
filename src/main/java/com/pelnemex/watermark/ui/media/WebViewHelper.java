/*
 * Turns off WebView remote debugging and file-URL cross access on the platform versions that have
 * those switches. When the reflective calls throw, it logs the error instead of failing.
 */
package com.pelnemex.watermark.ui.media;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelnemex.common.logger.AppLogger;

import java.lang.reflect.Method;

public class WebViewHelper {
    /**
     * The bundled pages need no access beyond their own file, so remote debugging and access from
     * file URLs to other origins and files are switched off.
     */
    public static void restrictFileUrlAccess(WebView webView) {
        // setWebContentsDebuggingEnabled is static, so this applies to every WebView in the app,
        // not only the one passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setWebContentsDebuggingEnabled(false);
        }
        WebSettings ws = webView.getSettings();
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                Method method = ws.getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null) {
                    method.invoke(ws, false);
                }
            }

        } catch (Exception ex1) {
            AppLogger.error(ex1, "WebViewHelper setAllowUniversalAccessFromFileURLs exception:");
            // This second setting is attempted only when the first reflective call throws; after a
            // successful first call it is left unchanged.
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Method method = ws.getClass().getMethod("setAllowFileAccessFromFileURLs", boolean.class);
                    if (method != null) {
                        method.invoke(ws, false);
                    }
                }
            } catch (Exception ex2) {
                AppLogger.error(ex2, "WebViewHelper setAllowFileAccessFromFileURLs exception:");
            }
        }
    }
}
