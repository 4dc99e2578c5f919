/*
 * Keeps named resource counters in a static map, which callers change with inc and dec or
 * overwrite with set, and logs them periodically. scheduleDump starts a self-reposting task on the
 * UI thread through MyPlugin that dumps at once and again 30 seconds after each run. Every access
 * to the map is synchronized on the map itself, and dump copies it under that lock and formats the
 * copy outside it.
 */
package com.britenia.sunday.plugin;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 资源监控
 */
public enum ResMonitor {
    I;
    private ResMonitor(){};

    private static Map<String, Integer> resTagCounter = new HashMap<>();

    private boolean inited = false;


    /**
     * 启动定时任务
     */
    public void scheduleDump() {
        // Only the first call starts the dump loop; later calls return without doing anything.
        if (inited) {
            return;
        }
        inited = true;

        // Any dumpRun already pending is removed first, so only one copy stays queued.
        MyPlugin.i().removeCallback(dumpRun);
        MyPlugin.i().runOnUiThread(dumpRun, 0);
    }

    private Runnable dumpRun = new Runnable() {
        @Override
        public void run() {
            Log.i("ResMonitor","scheduled dump info.");
            dump();
            MyPlugin.i().removeCallback(dumpRun);
            // The task reposts itself 30000 ms later, so a dump follows 30 seconds after each run.
            MyPlugin.i().runOnUiThread(dumpRun, 30000);
        }
    };

    /**
     * 增加某种资源计数
     */
    public void inc(String resType) {
        if (TextUtils.isEmpty(resType)) {
            return;
        }
        synchronized (resTagCounter) {
            Integer count = resTagCounter.get(resType);
            // A type not seen before starts at 0, so the first inc stores 1. A dec on an unseen
            // type stores -1, so counts can go negative.
            if (count == null) {
                count = 0;
            }
            int n = count;
            n++;

            resTagCounter.put(resType, n);
        }
    }

    /**
     * 减少某种资源计数
     */
    public void dec(String resType) {
        if (TextUtils.isEmpty(resType)) {
            return;
        }
        synchronized (resTagCounter) {
            Integer count = resTagCounter.get(resType);
            if (count == null) {
                count = 0;
            }
            int n = count;
            n--;

            resTagCounter.put(resType, n);
        }
    }

    /**
     * 设置某种资源的资源值
     */
    public void set(String resType, int count) {
        // Unlike inc and dec, set accepts any key, including an empty string or null.
        synchronized (resTagCounter) {
            resTagCounter.put(resType, count);
        }
    }

    /**
     * dump资源数据
     */
    public void dump() {
        Map<String, Integer> tempResMap = null;
        synchronized (resTagCounter) {
            tempResMap = new HashMap<>(resTagCounter);
        }
        Set<String> keys = tempResMap.keySet();
        List<String> resStrList = new ArrayList<>();
        int count = 0;
        String item = "";
        for (String key : keys) {
            Integer val = tempResMap.get(key);
            item += String.format("[%s：%s]", key, val);
            ++count;
            // Entries are packed four to a log line, so six counters give two lines with four and
            // two entries. The order follows HashMap iteration, not insertion.
            if (count % 4 == 0) {
                resStrList.add(item);
                item = "";
            }
        }
        if (!TextUtils.isEmpty(item)) {
            resStrList.add(item);
        }
        int size = resStrList.size();
        for (int i = 0; i < size; i++) {
            item = resStrList.get(i);
            Log.i("ResMonitor", item);
            // Each packed line is written both to logcat and to MyPlugin.trace.
            MyPlugin.trace(item);
        }
    }


}
