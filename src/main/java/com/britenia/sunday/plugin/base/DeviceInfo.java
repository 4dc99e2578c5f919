/*
 * Answers static questions about the device: vendor and model checks by substring match on build
 * fields, system-property checks read through getPropString, file-presence checks, screen
 * orientation and HDMI TV input support. Most checks recompute from build constants on each call.
 * Only hasTvInputFeature keeps state, a cached result in tvInputFeature. Several checks combine
 * others, such as isTclBussDevice, which requires the vendor token before either firmware-prefix
 * check.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class DeviceInfo {
    // 是否为小米设备
    public static boolean isXiaomiDevice() {
        // Each vendor check like this lowercases manufacturer, brand and model and returns true if
        // any one contains its fixed lowercase token, so a match in the model name alone is
        // enough.
        String manu = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        return manu.contains("xiaomi") || brand.contains("xiaomi") || model.contains("xiaomi");
    }

    public static boolean isRedmiDevice() {
        String manu = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        return manu.contains("redmi") || brand.contains("redmi") || model.contains("redmi");
    }

    public static boolean isHuaweiDevice() {
        String manu = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        return manu.contains("huawei") || brand.contains("huawei") || model.contains("huawei");
    }

    public static boolean isHonorDevice() {
        String manu = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        return manu.contains("honor") || brand.contains("honor") || model.contains("honor");
    }

    public static boolean isJmGODevice() {
        String manu = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        return manu.contains("jmgo") || brand.contains("jmgo") || model.contains("jmgo");
    }

    public static boolean isTclDevice() {
        String manu = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        return manu.contains("tcl") || brand.contains("tcl") || model.contains("tcl");
    }

    public static boolean isTclBussDevice() {
        // The firmware-prefix checks count only after the vendor token matches, so a device with a
        // matching property but a different vendor returns false.
        if (isTclDevice()) {
            return isTclBussG62Device() || isTclBussG90Device();
        }
        return false;
    }

    public static boolean isTclBussG90Device() {
        // An unreadable property yields the empty default, which fails startsWith, so the result
        // is false.
        String version = getPropString("ro.software.version_id", "");
        return version.startsWith("V8-A972T14-");
    }

    public static boolean isTclBussG62Device() {
        String version = getPropString("ro.software.version_id", "");
        return version.startsWith("V8-A972T04-");
    }

    public static boolean isGuangXiTVOSDevice() {
        String project = getPropString("ro.product.project", "");
        String tvosver = getPropString("ro.build.tvosversion.release", "");
        // Both properties must contain their tokens, and unlike the lowercased build-field checks
        // this match is case-sensitive.
        return project.contains("GuangXi") && tvosver.contains("TVOS");
    }

    public static boolean isAOC_MT9632Device() {
        String brand = Build.BRAND.toLowerCase();
        String board = Build.BOARD.toLowerCase();
        // Brand and board must both match.
        return brand.contains("aoc") && board.contains("mt9632");
    }

    public static boolean isAOC_HisiVDevice() {
        // True when either model family matches.
        return isAOC_HisiV551Device() || isAOC_HisiV560Device();
    }

    public static boolean isAOC_HisiV560Device() {
        String model = Build.MODEL.toLowerCase();
        // Substring match, so any model name that contains one of the six fragments qualifies.
        return model.contains("43x") || model.contains("50x") || model.contains("55x")
                || model.contains("22a1") || model.contains("24v2") || model.contains("43a3");
    }

    public static boolean isAOC_HisiV551Device() {
        String model = Build.MODEL.toLowerCase();
        return model.contains("f2l");
    }

    public static boolean isAOC_32ADevice() {
        String model = Build.MODEL.toLowerCase();
        return model.contains("32a1");
    }

    public static boolean isAOC_H55Device() {
        String model = Build.MODEL.toLowerCase();
        return model.contains("h55v5") || model.contains("h50v5");
    }

    public static boolean isAOC_H86Device() {
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        // Requires the brand token as well as the model fragment, unlike the model-only checks
        // nearby.
        return brand.contains("aoc") && model.contains("m9652");
    }

    public static boolean isAmoi_351Device() {
        String model = Build.MODEL.toLowerCase();
        return model.contains("v351");
    }

    public static boolean isZCDevice() {
        String model = Build.MODEL.toLowerCase();
        return model.contains("zc");
    }

    public static boolean isWitsDevice() {
        String model = Build.MODEL.toLowerCase();
        return model.contains("zc");
    }

    // 获取系统信息字符串变量
    public static String getPropString(String key, String defValue) {
        try {
            // SystemProperties is not public API, so it is reached by reflection. Its one-argument
            // get is static, so the receiver passed to invoke is ignored.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String result = (String) get.invoke(c, key);

            // A null result falls through to defValue, as does any reflection failure, such as a
            // missing class or method.
            if (result != null) {
                return result;
            }
        } catch (Throwable t) {
        }

        return defValue;
    }

    // 是否被设置成 launcher
    public static boolean isLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Lists every activity that can handle the home intent, not only the chosen default, so
        // this returns true whenever the app declares a home activity, even if another launcher is
        // active.
        List<ResolveInfo> lst = context.getPackageManager().queryIntentActivities(intent, 0);
        for (int i = 0; i < lst.size(); i++) {
            String pkg = lst.get(i).activityInfo.packageName;
            if (context.getPackageName().equals(pkg)) {
                // 说明自己也是 launcher
                return true;
            }
        }
        return false;
    }

    /***
     * 获取设备最终渲染的矩形大小
     * @return
     */
    public static  Rect getUIRenderRect() {
        // Uses the system resources' display metrics rather than a window, with the origin fixed
        // at 0,0.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /***
     * 判断设备是否是竖屏的
     * @return
     */
    public static boolean isVerticalScreen() {
        Rect rect = getUIRenderRect();
        // Strictly taller than wide: 1080 by 1920 is vertical, while a square 1080 by 1080 display
        // is not.
        return rect.height() > rect.width();
    }

    /**
     * Null until the first hasTvInputFeature call, then fixed while the class stays loaded,
     * whichever Context later calls pass.
     */
    private static Boolean tvInputFeature = null;
    /**
     * Synchronized so concurrent first calls do not race on the cache. Later calls return the
     * stored value without touching the Context.
     */
    public static final synchronized boolean hasTvInputFeature(Context context) {
        if (tvInputFeature != null) {
            return tvInputFeature;
        }

        // TvInputManager exists only from API 21, so older releases answer false without querying
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            tvInputFeature = false;
            return tvInputFeature;
        }

        Object systemService = context.getSystemService(Context.TV_INPUT_SERVICE);
        if (systemService == null) {
            tvInputFeature = false;
            return tvInputFeature;
        }

        try {
            TvInputManager service = (TvInputManager)systemService;
            List<TvInputInfo> enableList = service.getTvInputList();
            if (enableList == null || enableList.isEmpty()) {
                tvInputFeature = false;
                return tvInputFeature;
            }

            // 存在 HDMI 类型的输入源时视为支持
            tvInputFeature = false;
            for (TvInputInfo info : enableList) {
                if (info.getType() == TvInputInfo.TYPE_HDMI) {
                    tvInputFeature = true;
                    break;
                }
            }

        } catch (Exception e) {
            // A failure while querying is cached as false too, so later calls do not retry it.
            tvInputFeature = false;
        }

        return tvInputFeature;
    }

    public static boolean isSmdtDevice() {
        File f = new File("/dev/McuCom");
        File s = new File("/system/smdt");
        // Both paths must exist. Either one alone gives false.
        return  f.exists() && s.exists();
    }

    public static boolean isHisenseDevice() {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        // Unlike the vendor checks above, this compares the whole brand or model by
        // case-insensitive equality, so a name that merely contains the token does not match.
        return "Hisense".equalsIgnoreCase(brand) || "VIDAA_TV".equalsIgnoreCase(model);
    }
}
