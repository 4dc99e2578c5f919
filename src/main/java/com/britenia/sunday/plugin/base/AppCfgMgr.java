/*
 * Decides whether XWalk may be used. The SDK level check and each DeviceInfo check return false on
 * the first match, so a device gets true only if it passes all of them.
 */
package com.britenia.sunday.plugin.base;

import android.os.Build;

public class AppCfgMgr {

  /**
   * 是否可以使用XWalk
   *
   * @return true 可以; false 不可以
   */
  public static boolean canUseXWalk() {
    // Android系统版本要小于Q
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return false;
    }

    // 小米设备不能使用XWalk
    if (DeviceInfo.isXiaomiDevice()) {
      return false;
    }

    // 红米设备不能使用XWalk
    if (DeviceInfo.isRedmiDevice()) {
      return false;
    }

    // 华为设备不能使用XWalk
    if (DeviceInfo.isHuaweiDevice()) {
      return false;
    }

    // 荣耀设备不能使用XWalk
    if (DeviceInfo.isHonorDevice()) {
      return false;
    }

    // 广西TVOS不能使用XWalk
    if (DeviceInfo.isGuangXiTVOSDevice()) {
      return false;
    }

    // Reached only when none of the checks above matched.
    return true;
  }
}
