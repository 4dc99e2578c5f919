package com.britenia.sunday.helper;

/**
 * The host class that AppInfo looks up by reflection, in AppInfoTest.
 */
public class IndexUrlHelper {
    public static String getIndexUrl() {
        // A fixed value with a port and a query string, the same on every call.
        return "https://tv.example:8443/index.html?a=1";
    }
}
