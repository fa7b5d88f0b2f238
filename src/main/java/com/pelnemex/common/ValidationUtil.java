/*
 * Static string checks. Two regex validators share matchesRegex, which rejects null. Three loops
 * test a target against an array by equality, prefix or substring.
 */
package com.pelnemex.common;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 输入数据合法性校验
 *
 */
public class ValidationUtil {

    public static boolean isDigits(String input) {
        // Exactly 7 to 14 digits: "1234567" matches, but "123456" does not.
        String regex = "^\\d{7,14}$";
        return matchesRegex(regex, input);
    }

    public static boolean isEmail(String input) {
        String regex = "^[\\w-]+(?:\\.[\\w-]+)*@[\\w-]+(?:\\.[\\w-]+)+$";
        return matchesRegex(regex, input);
    }

    private static boolean matchesRegex(String regex, String input) {
        if (input == null) {
            return false;
        }
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(regex);
        return p.matcher(input).matches();
    }

    public static boolean equalsAny(String target, String[] patterns) {
        // A null or empty target, or a null or empty array, returns false before any comparison.
        if (TextUtils.isEmpty(target) || patterns == null || patterns.length == 0) {
            return false;
        }
        for (String pattern : patterns) {
            if (target.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    public static boolean startsWithAny(String target, String[] patterns) {
        if (TextUtils.isEmpty(target) || patterns == null || patterns.length == 0) {
            return false;
        }
        for (String pattern : patterns) {
            // An empty string in patterns matches every non-empty target, here and in containsAny.
            if (target.startsWith(pattern)) {
                return true;
            }
        }
        return false;
    }


    public static boolean containsAny(String target, String[] patterns) {
        if (TextUtils.isEmpty(target) || patterns == null || patterns.length == 0) {
            return false;
        }
        for (String pattern : patterns) {
            if (target.contains(pattern)) {
                return true;
            }
        }
        return false;
    }
}
