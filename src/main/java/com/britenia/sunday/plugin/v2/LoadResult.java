/*
 * Result of a plugin load: a numeric code and message, plus a payload on success. Shared constants
 * name each outcome. Code 0 means success, and only success(T) attaches a payload.
 */
package com.britenia.sunday.plugin.v2;

import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;

public class LoadResult<T> {
    /**
     * Built through the raw create(int, String) factory, so these constants carry no type argument
     * and always a null result.
     */
    public static final LoadResult EMPTY = create(999, "");
    public static final LoadResult SUCCESS = create(0, "加载成功");

    public static final LoadResult ERROR_UNKNOWN = create(-1, "未知错误");

    public static final LoadResult ERROR_LOAD_SERVERCONFIG = create(-2, "加载服务器配置错误");
    /**
     * Codes are not unique: this entry and its two neighbours all use -2, so only the message
     * tells these configuration failures apart.
     */
    public static final LoadResult ERROR_SERVERCONFIG_NONE = create(-2, "服务器配置为空");
    public static final LoadResult ERROR_PARSE_CONFIG = create(-2, "解析配置错误");

    public static final LoadResult ERROR_DOWNLOAD = create(-11, "下载文件失败");
    public static final LoadResult ERROR_FILESYSTEM = create(-12, "保存文件失败");
    public static final LoadResult ERROR_ASSETS_NOTFOUND = create(-13, "ASSETS中不存在");
    public static final LoadResult ERROR_UNZIP = create(-21, "解压文件失败");

    public static final LoadResult ERROR_FILE_FORMAT = create(-31, "不受支持的程序格式");
    public static final LoadResult ERROR_PLUGIN_RES = create(-41, "插件资源错误");
    public static final LoadResult ERROR_PLUGIN_INSTANCE = create(-42, "不支持的插件实例");
    public static final LoadResult ERROR_PLUGIN_CLASSNAME = create(-43, "插件入口类名错误");
    public static final LoadResult ERROR_PLUGIN_ACCESS = create(-44, "插件入口类访问权限错误或者无参构造函数不能访问");
    public static final LoadResult ERROR_PLUGIN_INSTANTIATION = create(-45, "插件类不能被实例化");
    public static final LoadResult ERROR_CALLBACK_LOADED = create(-46, "回调插件加载完成失败");
    public static final LoadResult ERROR_CALLBACK_RUN = create(-47, "回调插件运行失败");
    public static final LoadResult ERROR_UPDATE_PLUGINMGR = create(-50, "处理插件管理器升级失败");

    //缓存配置
    public static final LoadResult ERROR_CACHE_CONFIG_NOTFOUND = create(-61, "缓存配置不存在");
    public static final LoadResult ERROR_CACHE_CONFIG_FATAL = create(-62, "缓存配置不正确");
    //离线模式
    public static final LoadResult ERROR_OFFLINE_MODE_OFF = create(-63, "离线模式关闭");
    //回落配置
    public static final LoadResult ERROR_FALLBACK_CONFIG_NOTFOUND = create(-64, "回落的配置没有发现");
    public static final LoadResult ERROR_FALLBACK_CONFIG_FATAL = create(-65, "回落的配置错误");

    private final int code;
    private final String msg;
    /**
     * Not final: set only by success(T) right after construction, and null on every other path.
     */
    private T result;

    private LoadResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Copies the code and message into a fresh instance typed for MiniAppPlugin, so a shared
     * constant can be returned where LoadResult<MiniAppPlugin> is expected. For example,
     * create(ERROR_DOWNLOAD) gives code -11 with getResult() null.
     */
    public static LoadResult<MiniAppPlugin> create(LoadResult result) {
        return create(result.code, result.msg);
    }

    private void setResult(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    /**
     * Only code 0 counts, so SUCCESS and every success(T) result pass, while EMPTY (999) and all
     * negative codes fail.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public static LoadResult create(int code, String msg) {
        return new LoadResult(code, msg);
    }

    public static <T> LoadResult<T> success(T object) {
        LoadResult<T> result = new LoadResult<>(0, "加载成功");
        result.setResult(object);
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Message comes first, then the code, e.g. ERROR_UNZIP prints as LoadResult[解压文件失败(-21)].
        return String.format("LoadResult[%s(%s)]", msg, code);
    }
}
