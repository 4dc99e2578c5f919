/*
 * Lists class names from the app's own dex contents and finds the classes assignable to a given
 * type. getClassInPackage opens the app package as a DexFile, collects top-level class names
 * (optionally by name prefix) and always closes the file. getAllClassesByInterface scans that
 * whole set, skips a fixed group of library packages, loads each remaining class without
 * initialising it and keeps those assignable to the given type, apart from the type itself.
 */
package com.britenia.sunday.plugin.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 系统信息工具类
 */

public class SystemUtils {
    private final static String TAG = "SystemUtils";

    /**
     * 获取指定包名下的所有类完整名称
     *
     * @param context 上下文对象
     * @param pkgName 包名（若为空则返回所有类的完整名称）
     * @return set集合，元素是类完整名称
     */
    public static Set<String> getClassInPackage(Context context, String pkgName) {
        Set<String> classSet = new HashSet<>();
        DexFile dexFile = null;
        try {
            // Reads the installed package file itself; if it can't be opened, the IOException is
            // logged and an empty set is returned.
            dexFile = new DexFile(context.getPackageResourcePath());
            Enumeration<String> classes = dexFile.entries();
            while (classes.hasMoreElements()) {
                String classPath = classes.nextElement();
                if (TextUtils.isEmpty(pkgName)) {
                    // Splitting on '$' folds inner and anonymous classes into their outer class,
                    // so "a.B$1" and "a.B$C" both add "a.B".
                    classSet.add(classPath.split("\\$")[0]);
                } else {
                    // This is a plain string prefix, so "com.foo" also matches classes in
                    // "com.foobar".
                    if (classPath.startsWith(pkgName)) {
                        classSet.add(classPath.split("\\$")[0]);
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Parse dex file failed!", e);
        } finally {
            if (null != dexFile) {
                try {
                    dexFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return classSet;
    }

    /**
     * 扫描所有类，获取某个接口的实现类
     *
     * @param context        上下文对象
     * @param interfaceClazz 接口class
     */
    public static List<Class> getAllClassesByInterface(Context context, Class interfaceClazz) {
        Set<String> classSet = getClassInPackage(context, null);
        if (classSet.size() == 0) {
            // An empty scan returns null rather than an empty list, so callers must check for
            // null.
            return null;
        }
        List<Class> resultList = new ArrayList<>();
        Iterator<String> iterator = classSet.iterator();
        while (iterator.hasNext()) {
            String className = iterator.next();
            // These packages are never loaded; the first two are matched anywhere in the name, the
            // rest only as a prefix.
            if (className.contains("com.alibaba.fastjson")
                    || className.contains("org.conscrypt")
                    || className.startsWith("android.app")
                    || className.startsWith("org.apache.harmony")
                    || className.startsWith("androidx.core")
                    || className.startsWith("androidx.actual")) {
                // 除了这几个包，其他的都需要逐个做判断
                continue;
            }

            try {
                // Passing false loads the class without running its static initialisers.
                Class curClass = Class.forName(className, false, context.getClassLoader());
                boolean b = interfaceClazz.isAssignableFrom(curClass);
                // 判断是否是某个接口的实现类 且不同名
                if (b && !curClass.equals(interfaceClazz)) {
                    resultList.add(curClass);
                    Log.w(TAG, "detected Plugin -> " + className);
                }

            } catch (Throwable e) {
                // 忽略无法加载的类
            }
        }
        return resultList;
    }
}
