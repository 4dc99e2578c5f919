/*
 * Reads and writes string and boolean values in one app-private SharedPreferences file named by
 * GLOBAL, which every method here opens. Writes use commit, so they reach storage before the
 * method returns.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheHelper {
    private static final String GLOBAL = "app_cache_global";

    public static String getCacheString(Context context, String key, String defValue) {
        SharedPreferences cache = context.getSharedPreferences(GLOBAL, Context.MODE_PRIVATE);
        return cache.getString(key, defValue);
    }

    public static boolean getCacheBoolean(Context context, String key, boolean defValue) {
        SharedPreferences cache = context.getSharedPreferences(GLOBAL, Context.MODE_PRIVATE);
        return cache.getBoolean(key, defValue);
    }

    /**
     * Returns true only when a write happened. A value equal to the stored one is skipped and
     * returns false, and so is an empty string for a missing key, because the lookup defaults to
     * "".
     */
    public static boolean putCacheString(Context context, String key, String value) {
        SharedPreferences cache = context.getSharedPreferences(GLOBAL, Context.MODE_PRIVATE);
        String oldValue = cache.getString(key, "");
        if(oldValue.equals(value)) {
            return false;
        }

        // 存储
        SharedPreferences.Editor editor = cache.edit();
        editor.putString(key, value);
        editor.commit();

        return true;
    }

    /**
     * Writes every time, without comparing against the stored value.
     */
    public static void forceCache(Context context, String key, boolean value) {
        SharedPreferences cache = context.getSharedPreferences(GLOBAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cache.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
