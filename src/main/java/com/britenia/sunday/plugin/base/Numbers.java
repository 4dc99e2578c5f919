/*
 * Parses strings into long, int or double, returning the caller's default instead of throwing when
 * the input is null, empty or not a valid number.
 */
package com.britenia.sunday.plugin.base;

import android.text.TextUtils;

public class Numbers {
    public static long parseLong(String value, long defaultValue) {
        if(TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        try {
            // Out-of-range input such as "9223372036854775808" also throws NumberFormatException,
            // so it returns the default.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String value, int defaultValue) {
        if(TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String value, double defaultValue) {
        if(TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String value) {
        // The default is 0, so null, "" and "abc" all give 0.0.
        return parseDouble(value, 0);
    }
}
