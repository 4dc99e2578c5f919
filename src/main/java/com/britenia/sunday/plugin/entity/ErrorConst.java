/*
 * Defines the fixed error codes and messages reported during plugin work, each built from a code
 * string and a message. The code prefix groups the failures by stage: DW_ for download, UZ_ for
 * unzipping, VF_ for checking the mini-app package, LP_ for loading the plugin and PR_ for running
 * it.
 */
package com.britenia.sunday.plugin.entity;

public class ErrorConst {
  /**
   * ERROR_NONE, with the code NONE, marks success rather than a failure.
   */
  public static final Error ERROR_NONE = new Error("NONE", "成功");
  public static final Error ERROR_DOWNLOAD = new Error("DW_100", "下载插件失败");
  public static final Error ERROR_UNZIP = new Error("UZ_200", "解压插件失败");
  public static final Error ERROR_UNZIP_NO_SPACE = new Error("UZ_201", "磁盘空间不足，解压失败");
  public static final Error ERROR_UNZIP_FILE_NOT_FOUND = new Error("UZ_202", "解压文件不存在");
  public static final Error ERROR_UNZIP_FILE_IO_EXCEPTION = new Error("UZ_203", "解压IO异常");
  public static final Error ERROR_UNKNOWN_MINIAPP = new Error("VF_300", "不能识别的小程序包");
  public static final Error ERROR_APP_JSON = new Error("VF_301", "小程序包申明APP.JSON格式错误");
  public static final Error ERROR_LOAD_PLUGIN_RESOURCE = new Error("LP_400", "加载插件资源失败");
  public static final Error ERROR_LOAD_PLUGIN_CLASS_NOT_FOUND = new Error("LP_401", "插件中不包含此类");
  public static final Error ERROR_LOAD_PLUGIN_CLASS_INSTANT = new Error("LP_402", "不能创建插件实例");
  public static final Error ERROR_LOAD_PLUGIN_CLASS_ACCESS = new Error("LP_403", "插件构造函数访问失败");
  public static final Error ERROR_LOAD_PLUGIN_UNSUPPORTED = new Error("LP_404", "不支持的插件实现");
  public static final Error ERROR_LOAD_PLUGIN_UNKNOWN = new Error("LP_499", "插件加载位置错误");
  public static final Error ERROR_PLUGIN_RUNNING = new Error("PR_500", "插件运行失败");
}
