package com.britenia.sunday.version;

/**
 * The host class that AppInfo looks up by reflection, in AppInfoTest.
 */
public class AppVersion {
    /**
     * Each value returned here is asserted verbatim in AppInfoTest.
     */
    public static boolean isXiechengVersion() {
        return true;
    }

    public static Integer getSystemWebViewVersionCode() {
        return 120;
    }

    public static String getSystemWebViewVersion() {
        return "120.0";
    }
}
