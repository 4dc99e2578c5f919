/*
 * Tests of the host info helpers: app version, process name, web engine choice, lookups in the
 * host class, device checks, the XWalk rule, memory figures and small parsing utilities. Each
 * check first sets the Robolectric state it needs, through shadow package info, running processes,
 * Build values, system properties or SDK_INT, and then calls the helper. For that reason the order
 * of steps inside a test matters.
 */
package com.britenia.sunday.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Process;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void versionProcessAndEngineComeFromTheHost() {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.versionName = "5.2";
        // With version code 52553 the offline default is expected to be on; one less, 52552, turns
        // it off.
        info.setLongVersionCode(52553);
        assertEquals("5.2", AppInfo.getVersionName(context));
        assertEquals(52553, AppInfo.getVersionCode(context));
        assertTrue(AppInfo.getOfflineModeDefault(context));
        info.setLongVersionCode(52552);
        assertFalse(AppInfo.getOfflineModeDefault(context));

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        // A process name ending in ":webview" makes the current process a child, and the bare
        // package name does not.
        process.processName = context.getPackageName() + ":webview";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(java.util.Collections.singletonList(process));
        assertEquals(process.processName, AppInfo.getCurrentProcess(context));
        assertTrue(AppInfo.isChildProcess(context));
        process.processName = context.getPackageName();
        assertFalse(AppInfo.isChildProcess(context));
        shadowOf(manager).setProcesses(new ArrayList<>());
        // With no running process listed, the lookup gives null.
        assertNull(AppInfo.getCurrentProcess(context));

        // With nothing configured, XWalk is expected as the engine, and neither the system engine
        // nor X5.
        assertTrue(AppInfo.isXwalkEngine(context));
        assertFalse(AppInfo.isSystemEngine(context));
        assertFalse(AppInfo.isX5Engine(context));

        assertFalse(AppInfo.isX5Configed(context));
        // Forcing the x5browser feature flag into the cached preferences makes X5 count as
        // configured.
        CacheHelper.forceCache(context, "app.features.x5browser", true);
        assertTrue(AppInfo.isX5Configed(context));
    }

    @Test
    public void hostLookupsAnswerFromTheHostClassOrGiveTheirDefault() {
        // The last three values match what AppVersion in the test sources returns.
        assertEquals("https://tv.example:8443", AppInfo.getHostPrefix());
        assertTrue(AppInfo.isXiechengVersion());
        assertEquals(120, AppInfo.getSystemWebViewVersionCode());
        assertEquals("120.0", AppInfo.getSystemWebViewVersion());

        // Lookups that the host class doesn't answer give false.
        assertFalse(AppInfo.isXWalkConfiged());
        assertFalse(AppInfo.isXJYYVersion());
        assertFalse(AppInfo.isXWalkEnabled());
        assertFalse(AppInfo.isX5Enabled());
        assertFalse(AppInfo.isPlayerRotated());
    }

    @Test
    public void deviceChecksReadBuildValuesAndSystemProperties() {
        ShadowBuild.setManufacturer("TCL");
        ShadowBuild.setBrand("generic");
        ShadowBuild.setModel("Redmi TV");
        // With manufacturer TCL, brand "generic" and model "Redmi TV", the TCL and Redmi checks
        // hold, while the Xiaomi and TCL business checks don't.
        assertTrue(DeviceInfo.isTclDevice());
        assertTrue(DeviceInfo.isRedmiDevice());
        assertFalse(DeviceInfo.isXiaomiDevice());
        assertFalse(DeviceInfo.isTclBussDevice());
        // This software version id makes the device a TCL G90 business device, which then also
        // counts as a TCL business device.
        ShadowSystemProperties.override("ro.software.version_id", "V8-A972T14-LF1V123");
        assertTrue(DeviceInfo.isTclBussG90Device());
        assertTrue(DeviceInfo.isTclBussDevice());

        assertFalse(DeviceInfo.isGuangXiTVOSDevice());
        // The project name alone isn't enough; the GuangXi check also needs the TVOS release
        // property.
        ShadowSystemProperties.override("ro.product.project", "GuangXi_IPTV");
        assertFalse(DeviceInfo.isGuangXiTVOSDevice());
        ShadowSystemProperties.override("ro.build.tvosversion.release", "TVOS 3.0");
        assertTrue(DeviceInfo.isGuangXiTVOSDevice());
    }

    @Test
    public void xwalkIsOnlyForOlderSystemsOfOtherVendors() {
        ShadowBuild.setManufacturer("Sony");
        ShadowBuild.setBrand("Sony");
        ShadowBuild.setModel("Bravia");
        // At Robolectric's default SDK level, XWalk is refused even for another vendor.
        assertFalse(AppCfgMgr.canUseXWalk());

        // SDK_INT is a static final field, so reflection is used to change it and imitate an older
        // system.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        assertTrue(AppCfgMgr.canUseXWalk());
        // Even at SDK 28, a HONOR brand rules XWalk out.
        ShadowBuild.setBrand("HONOR");
        assertFalse(AppCfgMgr.canUseXWalk());
    }

    @Test
    public void runtimeMemoryNumbersAndCollections() {
        // At the default SDK the total equals the PSS figure times 1000. At SDK 18 only a positive
        // result is expected.
        assertEquals(Debug.getPss() * 1000L, RuntimeInfo.getAppTotalMem());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        assertTrue(RuntimeInfo.getAppTotalMem() > 0);

        assertEquals(12, Numbers.parseInt("12", 7));
        // Unparsable text, empty text and an overflowing long all give the supplied default, and
        // parseDouble of null gives 0.
        assertEquals(7, Numbers.parseInt("12x", 7));
        assertEquals(7, Numbers.parseInt("", 7));
        assertEquals(7L, Numbers.parseLong("99999999999999999999", 7L));
        assertEquals(1.5, Numbers.parseDouble("1.5"), 0);
        assertEquals(0, Numbers.parseDouble(null), 0);

        // Null counts as empty.
        assertTrue(Collections.isEmpty(null));
        assertTrue(Collections.isEmpty(new ArrayList<>()));
        assertFalse(Collections.isEmpty(java.util.Arrays.asList(1)));
    }
}
