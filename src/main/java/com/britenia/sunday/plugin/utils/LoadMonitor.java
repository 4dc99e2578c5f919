/*
 * Keeps a counter in the host app's private "miniapp_loader" preferences so it survives process
 * restarts. incFailed adds one, clearFailedCount sets it back to zero, and getFailedCount reads
 * it. Each call looks up the preferences again through MyPlugin's host context.
 */
package com.britenia.sunday.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.britenia.sunday.plugin.MyPlugin;

public class LoadMonitor {
    private static final String SP_NAME = "miniapp_loader";
    private static final String KEY_FAILED_COUNT = "key_miniapp_load_fail_count";

    public static void incFailed() {
        final SharedPreferences sp = MyPlugin.i().getPluginEnvObj().getHostContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // A missing key reads as 0, so the first call stores 1.
        int curCount = sp.getInt(KEY_FAILED_COUNT, 0);
        curCount++;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_FAILED_COUNT, curCount);
        // commit writes synchronously before returning, so a following getFailedCount sees the new
        // value.
        editor.commit();
    }

    public static void clearFailedCount() {
        final SharedPreferences sp = MyPlugin.i().getPluginEnvObj().getHostContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_FAILED_COUNT, 0);
        editor.commit();
    }

    public static int getFailedCount() {
        final SharedPreferences sp = MyPlugin.i().getPluginEnvObj().getHostContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getInt(KEY_FAILED_COUNT, 0);
    }
}
