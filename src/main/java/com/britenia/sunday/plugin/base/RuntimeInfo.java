/*
 * Reports the memory use of the current process.
 */
package com.britenia.sunday.plugin.base;

import android.os.Build;
import android.os.Debug;

/**
 * 运行时信息.
 */
public class RuntimeInfo {
    /**
     * 当前 Java 进程所占用的内存.
     */
    public static long getAppTotalMem() {
        long pss = 0;

        // Debug.getPss gives kilobytes, scaled here by 1000; earlier releases report the Java
        // heap's totalMemory in bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pss = Debug.getPss() * 1000L;
        } else {
            pss = Runtime.getRuntime().totalMemory();
        }

        return pss;
    }
}
