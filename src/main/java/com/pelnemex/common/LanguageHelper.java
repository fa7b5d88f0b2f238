/*
 * Reads Locale.getDefault on every call and keeps nothing.
 */
package com.pelnemex.common;

import java.util.Locale;

/**
 * The device language, sent to the servers as "language" and used to pick the Chinese pages.
 */
public class LanguageHelper {
    /** The language code such as "en" or "zh_CN". */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // Only Chinese carries the country: zh with TW gives "zh_TW", while fr with FR gives "fr".
        return "zh".equals(locale.getLanguage()) ? locale.getLanguage() + "_" + locale.getCountry() : locale.getLanguage();
    }

    /** True when the device's region is mainland China. */
    public static boolean isChina() {
        return "CN".equals(Locale.getDefault().getCountry());
    }

    public static boolean isChinese() {
        // Checks the language, not the region: zh_TW counts as Chinese here, but isChina is false
        // for it.
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
