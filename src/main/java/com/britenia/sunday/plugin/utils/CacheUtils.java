package com.britenia.sunday.plugin.utils;

import android.content.Context;

import com.britenia.sunday.plugin.base.CacheHelper;

/**
 * Strings kept in the host's "app_cache_global" preferences.
 */
public class CacheUtils {
    private static Context context;

    /**
     * Must run before any get or put, or those pass a null context to CacheHelper.
     */
    public static void setUp(Context hostContext) {
        context = hostContext;
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getCacheAsString(String key) {
        return CacheHelper.getCacheString(context, key, null);
    }

    public static void cacheString(String key, String value) {
        CacheHelper.putCacheString(context, key, value);
    }
}
