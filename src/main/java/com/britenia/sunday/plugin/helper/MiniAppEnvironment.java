package com.britenia.sunday.plugin.helper;

import com.britenia.sunday.plugin.utils.StringUtils;

import java.io.File;

/**
 * Builds on-disk paths for miniapp packages under parent/miniappId/version/.
 */
public class MiniAppEnvironment {

  // 解压后的小程序包存储目录名称
  private static final String MINIAPP_EXTRACTED_DIR = "extracted_miniapp";

  /**
   * 获取存储目录.
   *
   * @param parent    保存路径
   * @param miniappId 小程序包名
   * @param version   小程序包版本号
   * @return 包保存的路径
   */
  public static String getMiniAppStorePath(File parent, String miniappId, String version) {
    // The zip name is the MD5 of "id_version", e.g. "a_1" gives a/1/<md5>.zip.
    String fileKey = StringUtils.calMD5(String.format("%s_%s", miniappId, version));
    String realFilePath = String.format("%s/%s/%s.zip", miniappId, version, fileKey);
    File downloadFile = new File(parent, realFilePath);
    // 确认文件夹是否存在，不存在则创建
    File parentFile = downloadFile.getParentFile();
    // Only the parent folders are created; the zip file itself is not.
    if (!parentFile.exists()) {
      parentFile.mkdirs();
    }
    return downloadFile.getAbsolutePath();
  }

  /**
   * 包解压后的路径.
   *
   * @param parent    保存路径
   * @param miniappId 小程序包名
   * @param version   小程序包版本号
   * @return 解压后的包路径
   */
  public static String getMiniAppDecompressPath(File parent, String miniappId, String version) {
    // Extracted contents sit beside the zip in the same version folder.
    String realFilePath = String.format("%s/%s/%s", miniappId, version, MINIAPP_EXTRACTED_DIR);
    File downloadFile = new File(parent, realFilePath);
    // 确认文件夹是否存在，不存在则创建
    File parentFile = downloadFile.getParentFile();
    // Creates the version folder, not the extracted directory itself.
    if (!parentFile.exists()) {
      parentFile.mkdirs();
    }

    return downloadFile.getAbsolutePath();
  }
}
