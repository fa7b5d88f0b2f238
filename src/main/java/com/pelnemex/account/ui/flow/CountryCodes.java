/*
 * Keeps one process-wide dialing code, starting at "+86", and fills it by matching the device
 * locale's country against entries parsed from a string-array resource. setCurrentCode lets
 * callers override the detected value.
 */
package com.pelnemex.account.ui.flow;

import android.content.Context;

import com.pelnemex.account.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Description: 国家区号工具
 */
public class CountryCodes {
    private static String currentCode = "+86";

    public static String getCurrentCode() {
        return currentCode;
    }

    public static void setCurrentCode(String code) {
        currentCode = code;
    }

    public static void detectCurrentCode(Context context) {
        String country = Locale.getDefault().getCountry();
        List<CountryCode> list = parseCountryCodes(context);
        for (CountryCode item : list) {
            if (item.isoCode != null && item.isoCode.equals(country)) {
                currentCode = item.dialCode;
                return;
            }
        }
        currentCode = "+86"; // fallback
    }

    /**
     * Each entry is read as a name, then a dial code from the first "+", then an optional "@" and
     * ISO code, so "Name +1@US" gives "Name", "+1" and "US". An entry with no "+" makes indexOf
     * return -1, and substring throws.
     */
    public static List<CountryCode> parseCountryCodes(Context context) {
        String[] arr = context.getResources().getStringArray(R.array.country_code2);
        List<CountryCode> list = new ArrayList<>();
        for (String item : arr) {
            int plus = item.indexOf("+");
            int at = item.indexOf("@");
            CountryCode cc = new CountryCode();
            cc.name = item.substring(0, plus).trim();
            if (at > 0) {
                cc.dialCode = item.substring(plus, at).trim();
                cc.isoCode = item.substring(at + 1).trim();
            } else {
                cc.dialCode = item.substring(plus).trim();
            }
            list.add(cc);
        }
        return list;
    }

    public static class CountryCode {
        public String name;
        public String dialCode;
        public String isoCode;
    }
}
