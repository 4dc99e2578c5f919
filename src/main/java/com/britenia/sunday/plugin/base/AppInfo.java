/*
 * Gathers runtime facts about the host app for plugins. Most answers come by reflection from host
 * classes looked up by name, and any failure turns into a default of null, false, 0 or an empty
 * string. The index URL is fetched once and cached in a static field, and the host prefix is
 * derived from it and cached too. Version name and code come from PackageManager, and process
 * identity comes from ActivityManager. The web engine flavor comes from a static field of the
 * class that HostBuildConfig.get returns, and the three engine checks all rely on that field.
 */
package com.britenia.sunday.plugin.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * 获取App运行时相关信息的类.
 */
public class AppInfo {
    private static final String TAG = "AppInfo";

    /**
     * Cached result of getAppIndexUrl. It stays null, and the lookup is repeated, until a
     * non-empty value is returned.
     */
    private static String indexUrl = null;

    /**
     * Cached result of getHostPrefix, built from indexUrl. As with indexUrl, only a non-empty
     * value is kept.
     */
    private static String hostUrl = null;

    /**
     * 获得应用首页相对应的域名地址（协议、主机和非默认端口）.
     */
    public static String getHostPrefix() {
        if (!TextUtils.isEmpty(hostUrl)) {
            return hostUrl;
        }

        // Depends on getAppIndexUrl, so a failed index lookup yields null here and nothing is
        // cached.
        String url = getAppIndexUrl();
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        try {
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            int port = urlObj.getPort();
            // Ports 80 and 443, and the -1 that URL.getPort returns when no port is given, are
            // dropped. For example, protocol https, host h and port 8443 give a prefix with
            // ':8443' after h, while no port or port 443 leaves h bare. Port 80 is dropped even
            // for https, and 443 even for http.
            if (port != 80 && port != 443 && port > 0) {
                host = host + ":" + port;
            }
            String protocol = urlObj.getProtocol();

            hostUrl = String.format("%s://%s", protocol, host);
            return hostUrl;
        } catch (Exception e) {
            android.util.Log.w(TAG, "url parse error", e);
        }

        return null;
    }

    /**
     * 获得应用的首页 URL.
     */
    public static String getAppIndexUrl() {
        if (!TextUtils.isEmpty(indexUrl)) {
            return indexUrl;
        }

        try {
            // The helper class is resolved at runtime. A missing class or method, or a non-String
            // result, lands in the catch, and the method returns null.
            Class<?> clazz = Class.forName("com.britenia.sunday.helper.IndexUrlHelper");
            Method getIndexUrl = clazz.getDeclaredMethod("getIndexUrl");
            indexUrl = (String) getIndexUrl.invoke(null);
            return indexUrl;
        } catch (Exception e) {
            android.util.Log.w(TAG, "getAppIndexUrl error", e);
        }

        return null;
    }

    /**
     * 是否为对应的定制版本.
     */
    public static boolean isXiechengVersion() {
        try {
            Class<?> clazz = Class.forName("com.britenia.sunday.version.AppVersion");
            Method method = clazz.getDeclaredMethod("isXiechengVersion");

            // Unboxing a null result throws, and that is caught as well, so every failure answers
            // false.
            return (Boolean) method.invoke(null);
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    /**
     * 获得应用的 Web 引擎.
     */
    private static String getAppWebEngine(Context context) {
        try {
            // Reads the static FLAVOR_engine field of the class that HostBuildConfig.get supplies,
            // and returns null on any failure.
            Class<?> cls = HostBuildConfig.get(context);
            Field field = cls.getDeclaredField("FLAVOR_engine");
            return (String) field.get(null);
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    /**
     * 获取版本名.
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String versionName = null;

        try {
            // If the package lookup fails, versionName is left null.
            versionName = manager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // ignore
        }

        return versionName;
    }

    /**
     * 获取版本数字.
     */
    public static long getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        long versionCode = 0L;

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // From Android P the long code is used, which carries the major version in its high 32
            // bits. Older releases only have the int field. Any failure leaves the result at 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = info.getLongVersionCode();
            } else {
                versionCode = info.versionCode;
            }
        } catch (Exception e) {
            // ignore
        }

        return versionCode;
    }

    /**
     * 当前进程是否是 :webview 子进程.
     */
    public static boolean isChildProcess(Context context) {
        // The ':webview' suffix names the separate process. When getCurrentProcess returns null,
        // equals gives false.
        String childProcessName = context.getApplicationContext().getPackageName() + ":webview";
        String currentProcessName = getCurrentProcess(context);
        return (childProcessName.equals(currentProcessName));
    }

    /**
     * 获得当前的进程名.
     */
    public static String getCurrentProcess(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcessInfoList =
                manager.getRunningAppProcesses();
        // Without a running-process list the name can't be found, so null is returned.
        if (runningProcessInfoList == null || runningProcessInfoList.isEmpty()) {
            return null;
        }

        // Matches this process by pid. If no entry matches, the result is null, and an exception
        // on one entry skips only that entry.
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningProcessInfoList.iterator();
        while (iterator.hasNext()) {
            try {
                ActivityManager.RunningAppProcessInfo processInfo = iterator.next();
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            } catch (Exception e) {
                // ignore
            }
        }

        return null;
    }

    public static boolean isSystemEngine(Context context) {
        // equalsIgnoreCase with a null argument returns false. So when the engine field can't be
        // read, none of isSystemEngine, isXwalkEngine or isX5Engine is true.
        return "webview".equalsIgnoreCase(getAppWebEngine(context));
    }

    public static boolean isXwalkEngine(Context context) {
        return "xwalk".equalsIgnoreCase(getAppWebEngine(context));
    }

    public static boolean isX5Engine(Context context) {
        return "x5".equalsIgnoreCase(getAppWebEngine(context));
    }

    public static boolean isPlayerRotated() {
        try {
            Class<?> clazz = Class.forName("com.britenia.sunday.PlayerRotateHelper");
            Method method = clazz.getDeclaredMethod("isPlayerRotated");

            return (Boolean) method.invoke(null);
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    /**
     * 获取当前的 System webview 的版本号.
     */
    public static int getSystemWebViewVersionCode() {
        try {
            Class<?> clazz = Class.forName("com.britenia.sunday.version.AppVersion");
            Method getSystemWebViewVersionCode = clazz.getDeclaredMethod("getSystemWebViewVersionCode");
            // Returns 0 when AppVersion or its method can't be used, or when the result is not an
            // Integer.
            return (Integer) getSystemWebViewVersionCode.invoke(null);
        } catch (Exception e) {
            // ignore
        }

        return 0;
    }

    /**
     * 获取当前的 System webview 的版本.
     */
    public static String getSystemWebViewVersion() {
        try {
            Class<?> clazz = Class.forName("com.britenia.sunday.version.AppVersion");
            Method methodGetSystemWebViewVersion = clazz.getDeclaredMethod("getSystemWebViewVersion");
            return (String) methodGetSystemWebViewVersion.invoke(null);
        } catch (Exception e) {
            // ignore
        }

        // Unlike most lookups here, failure yields an empty string rather than null.
        return "";
    }

    /**
     * 是否定制了 xwalk 内核.
     */
    public static boolean isXWalkConfiged() {
        try {
            Class<?> clazz = Class.forName("com.britenia.sunday.version.AppVersion");
            Method method = clazz.getDeclaredMethod("isXWalkConfiged");

            return (Boolean) method.invoke(null);
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    /**
     * 是否定制了 x5 内核.
     */
    public static boolean isX5Configed(Context context) {
        // Reads the boolean stored by CacheHelper under the app.features.x5browser key, defaulting
        // to false. Unlike isXWalkConfiged, this needs no reflection.
        return CacheHelper.getCacheBoolean(context, "app.features.x5browser", false);
    }

    /**
     * 是否启用了 xwalk 内核.
     */
    public static boolean isXWalkEnabled() {
        try {
            Class<?> clazz = Class.forName("com.britenia.sunday.helper.BrowserEngineHelper");
            Method method = clazz.getDeclaredMethod("isXWalkEnabled");

            return (Boolean) method.invoke(null);
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    /**
     * 是否启用了 x5 内核.
     */
    public static boolean isX5Enabled() {
        try {
            Class<?> clazz = Class.forName("com.britenia.sunday.helper.BrowserEngineHelper");
            Method method = clazz.getDeclaredMethod("isX5Enabled");

            return (Boolean) method.invoke(null);
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    /**
     * 是否为对应的定制版本.
     */
    public static boolean isXJYYVersion() {
        try {
            Class<?> clazz = Class.forName("com.britenia.sunday.version.AppVersion");
            Method method = clazz.getDeclaredMethod("isXJYYVersion");

            return (Boolean) method.invoke(null);
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    /**
     * 获得离线模式的默认值.
     */
    public static boolean getOfflineModeDefault(Context context) {
        // getVersionCode returns 0 on failure, which makes the default false. Otherwise the result
        // is true only for codes above 52552.
        long version = getVersionCode(context);
        return version > 52552;
    }
}
