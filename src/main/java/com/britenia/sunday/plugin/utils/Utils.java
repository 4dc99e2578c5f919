/*
 * Times labelled spans by pairing time and timeEnd calls on the same tag, then logs the elapsed
 * milliseconds.
 */
package com.britenia.sunday.plugin.utils;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class Utils {

    public final static String TAG = "Utils";

    private static final ConcurrentHashMap<String, Long> tag2TimeMap = new ConcurrentHashMap<>();

    public static void time(String tag) {
        final long startTime = SystemClock.uptimeMillis();
        synchronized (tag2TimeMap) {
            // Calling time again with a tag overwrites its earlier start.
            tag2TimeMap.put(tag, startTime);
        }
    }

    public static void timeEnd(String tag) {
        // Removing the entry means only the first timeEnd per start logs; an unmatched tag logs
        // nothing.
        final Long startTime = tag2TimeMap.remove(tag);
        if (null != startTime) {
            // A start at 1000 and an end at 1250 logs "tag: 250ms".
            final long deltaTime = SystemClock.uptimeMillis() - startTime;
            Log.i(TAG, tag + ": " + deltaTime + "ms");
        }
    }
}
