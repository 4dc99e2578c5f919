package com.britenia.monday;

/**
 * The host app's BuildConfig in AppInfoTest, found through the context's package name.
 */
public final class BuildConfig {
    public static final String FLAVOR_engine = "xwalk";
}
