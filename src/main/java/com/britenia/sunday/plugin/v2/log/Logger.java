/*
 * Thin wrapper over android.util.Log that writes every message under a tag made from a fixed
 * prefix plus a class or custom name.
 */
package com.britenia.sunday.plugin.v2.log;

import android.util.Log;

public class Logger {

    private static final String LOG_PREFIX = "ZLPM@";
    private final String tag;

    private Logger(String name) {
        // For example, getLogger(MiniAppLoader.class) gives the tag "ZLPM@MiniAppLoader". Each
        // getLogger call creates a new instance.
        this.tag = LOG_PREFIX + name;
    }


    public static Logger getLogger(Class clazz) {
        return getLogger(clazz.getSimpleName());
    }
    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void i(String info) {
        Log.i(tag, info);
    }

    public void i(String info, Throwable throwable) {
        Log.i(tag, info, throwable);
    }

    public void e(String info) {
        Log.e(tag, info);
    }

    public void e(String info, Throwable throwable) {
        Log.e(tag, info, throwable);
    }
}
