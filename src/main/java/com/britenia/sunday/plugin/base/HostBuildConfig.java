package com.britenia.sunday.plugin.base;

import android.content.Context;

/**
 * The host app's BuildConfig class.
 */
public class HostBuildConfig {

    /**
     * Loads the BuildConfig class of the context's package through the context's class loader.
     */
    public static Class<?> get(Context context) throws ClassNotFoundException {
        // Throws ClassNotFoundException when the context's package name does not also name a Java
        // package that holds a BuildConfig.
        return context.getClassLoader().loadClass(context.getPackageName() + ".BuildConfig");
    }

    /**
     * Only static use.
     */
    private HostBuildConfig() {}
}
