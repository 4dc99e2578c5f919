/*
 * Builds lists of MiniApp configurations from three sources and saves the last good list.
 * getServerConfig downloads a JSON object over HTTP, reads its "data" array and merges gray
 * entries into the result. getOfflineConfigList reads back the array that setOfflineConfigList
 * cached, and getFallbackConfig reads a manifest bundled in the app assets; these two local
 * readers answer only when the offline-mode preference is on. Every path turns JSON objects into
 * MiniApp instances through buildList, using the same seven string keys that setOfflineConfigList
 * writes, so a saved list reads back in the same shape.
 */
package com.britenia.sunday.plugin.v2.download;

import android.content.Context;
import android.text.TextUtils;

import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;
import com.britenia.sunday.plugin.utils.CacheUtils;
import com.britenia.sunday.plugin.utils.CollectionUtils;
import com.britenia.sunday.plugin.utils.StringUtils;
import com.britenia.sunday.plugin.v2.LoadResult;
import com.britenia.sunday.plugin.v2.ManagerConfig;
import com.britenia.sunday.plugin.v2.log.Logger;
import com.britenia.sunday.plugin.v2.model.MiniApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum ConfigLoader {

    /**
     * Single enum constant used as the shared instance; calls keep no per-instance state and work
     * through the static cache, preferences and logger.
     */
    I;//instance

    /**
     * Name of the SharedPreferences file read by isOfflineModeEnabled; it is public, so other
     * classes can refer to the same file.
     */
    public static final String GLOBAL = "app_cache_global";
    /**
     * Cache key under which setOfflineConfigList stores, and getOfflineConfigList reads, the JSON
     * array text.
     */
    private static final String KEY_LOADED_SUCCESS_CONFIG = "lastLoadedSuccessConfig";
    private static final Logger log = Logger.getLogger(ConfigLoader.class);

    /**
     * 获取预装的离线包配置列表
     *
     * @return 成功时包含非空的配置列表，否则为对应的错误结果
     */
    public LoadResult<List<MiniApp>> getFallbackConfig() {
        // The bundled manifest is used only in offline mode; with the flag off, the asset is never
        // opened.
        if (!isOfflineModeEnabled(ManagerConfig.getContext())) {
            log.i("offline mode off.");
            return LoadResult.ERROR_OFFLINE_MODE_OFF;
        }
        String cache = null;
        Context context = ManagerConfig.getContext();
        // A missing or unreadable asset throws IOException and leaves cache null, which ends as
        // NOTFOUND below; text that is present but fails to parse ends as FATAL instead.
        try {
            InputStream stream = context.getAssets().open("plugins/cache/manifest.json");
            cache = IOUtil.toString(stream);
        } catch (IOException e) {
        }
        if (StringUtils.isAnyEmpty(cache)) {
            return LoadResult.ERROR_FALLBACK_CONFIG_NOTFOUND;
        }
        try {
            // The manifest must be a top-level JSON array, unlike the server response, which wraps
            // the array in an object under "data".
            List<MiniApp> list = buildList(new JSONArray(cache));
            // A valid but empty array such as "[]" is treated like a format error, so a success
            // result always carries at least one entry.
            if (CollectionUtils.isEmpty(list)) {
                log.i("fallback config is empty.");
                return LoadResult.ERROR_FALLBACK_CONFIG_FATAL;
            }
            return LoadResult.success(list);
        } catch (JSONException e) {
            log.i("fallbak config format error", e);
            return LoadResult.ERROR_FALLBACK_CONFIG_FATAL;//预置配置文件格式错误
        }
    }

    /**
     * 获取最近一次成功的离线配置列表
     *
     * @return 成功时包含非空的配置列表，否则为对应的错误结果
     */
    public LoadResult<List<MiniApp>> getOfflineConfigList() {
        if (!isOfflineModeEnabled(ManagerConfig.getContext())) {
            log.i("offline mode off.");
            return LoadResult.ERROR_OFFLINE_MODE_OFF;
        }
        // Reads the array text that setOfflineConfigList stores under the same key.
        String cache = CacheUtils.getCacheAsString(KEY_LOADED_SUCCESS_CONFIG);
        if (StringUtils.isAnyEmpty(cache)) {
            log.i("offline config not found.");
            return LoadResult.ERROR_CACHE_CONFIG_NOTFOUND;
        }
        try {
            List<MiniApp> list = buildList(new JSONArray(cache));
            if (CollectionUtils.isEmpty(list)) {
                log.i("offline config is empty");
                return LoadResult.ERROR_CACHE_CONFIG_FATAL;
            }
            return LoadResult.success(list);
        } catch (JSONException e) {
            log.i("offline config format error", e);
        }
        // Reached only when parsing throws, so a malformed cache and an empty list end with the
        // same FATAL result.
        return LoadResult.ERROR_CACHE_CONFIG_FATAL;
    }

    /**
     * 保存最近一次加载成功的配置
     */
    public void setOfflineConfigList(List<MiniApp> list) {
        // Each MiniApp becomes an object with the seven keys buildList reads back, and the whole
        // array is cached under KEY_LOADED_SUCCESS_CONFIG.
        JSONArray array = new JSONArray();
        // The list must not be null; an empty list is saved as "[]", which getOfflineConfigList
        // later reports as FATAL.
        for (MiniApp info : list) {
            String appId = info.getAppId();
            String name = info.getName();
            String version = info.getVersion();
            String location = info.getLocation();
            String pathUrl = info.getPathUrl();
            String ctrlFlags = info.getCtrlFlags();
            String rawData = info.getRawData();
            JSONObject object = new JSONObject();
            try {
                object.put("appId", appId);
                object.put("name", name);
                object.put("version", version);
                object.put("location", location);
                object.put("pathUrl", pathUrl);
                object.put("ctrlFlags", ctrlFlags);
                object.put("rawData", rawData);
                array.put(object);
            } catch (JSONException e) {
                // An entry that fails to convert is logged and left out, so the saved array can be
                // shorter than the list.
                log.e("conver to json error", e);
            }
        }
        String config = array.toString();
        CacheUtils.cacheString(KEY_LOADED_SUCCESS_CONFIG, config);
        log.i("save offline configs.");
    }

    /**
     * 加载服务端配置列表
     *
     * @param url 服务端配置地址
     * @return 成功时包含配置列表（已合并灰度列表），否则为对应的错误结果
     */
    public LoadResult<List<MiniApp>> getServerConfig(String url) {
        String data;
        HttpUrlSource source = new HttpUrlSource(url);
        InputStream stream = null;
        try {
            // open() must come before getInputStream(); the finally block closes the stream and
            // the source whether or not reading succeeded.
            source.open();
            stream = source.getInputStream();
            data = IOUtil.toString(stream);
        } catch (IOException e) {
            log.e("load server config error", e);
            return LoadResult.ERROR_LOAD_SERVERCONFIG;
        } finally {
            IOUtil.close(stream, source);
        }
        // A null body is reported as no config, separately from a transport error.
        if (data == null) {
            return LoadResult.ERROR_SERVERCONFIG_NONE;
        }
        // parse returns null only for text that is not a JSON object; an object without "data"
        // yields an empty list and still counts as success.
        List<MiniApp> list = parse(data);
        if (list == null) {
            //格式错误
            return LoadResult.ERROR_PARSE_CONFIG;
        }
        // Gray entries are merged into this same list before it is returned, so callers see server
        // entries overridden by gray values, followed by any gray-only apps.
        mergeGrayPluginList(list);//merge灰度列表
        return LoadResult.success(list);
    }

    /**
     * 将config字符串转换为配置列表
     */
    private List<MiniApp> parse(String config) {
        try {
            JSONObject object = new JSONObject(config);
            JSONArray array = object.optJSONArray("data");
            return buildList(array);
        } catch (JSONException e) {
            log.e("parse config error.", e);
        }
        return null;
    }

    /**
     * 构建配置列表
     */
    private static List<MiniApp> buildList(JSONArray array) {
        // Returns a new list, empty for a null or empty array.
        List<MiniApp> tempList = new ArrayList<>();
        if (array != null && array.length() > 0) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject packageInfo = array.optJSONObject(i);
                // optString gives "" for a missing key, so absent fields become empty strings. A
                // field saved as null is dropped by JSONObject.put and so reads back as "".
                String appId = packageInfo.optString("appId");
                String name = packageInfo.optString("name");
                String version = packageInfo.optString("version");
                String location = packageInfo.optString("location");
                String pathUrl = packageInfo.optString("pathUrl");
                String ctrlFlags = packageInfo.optString("ctrlFlags");
                String rawData = packageInfo.optString("rawData");
                MiniApp miniApp = new MiniApp();
                miniApp.setAppId(appId);
                miniApp.setName(name);
                miniApp.setVersion(version);
                miniApp.setLocation(location);
                miniApp.setPathUrl(pathUrl);
                miniApp.setCtrlFlags(ctrlFlags);
                miniApp.setRawData(rawData);
                tempList.add(miniApp);
            }
        }
        return tempList;
    }

    /**
     * 灰度配置列表
     */
    private static List<MiniApp> getGrayConfigList() {
        // Gray entries apply only when the cached switch equals "enabled", ignoring case; any
        // other value, including a missing one, gives an empty list.
        String config = CacheUtils.getCacheAsString("enableGrayPluginConfig");
        if (!"enabled".equalsIgnoreCase(config)) {
            return new ArrayList<>();
        }
        // The gray entries come from ManagerConfig.grayPluginList, in the object layout that
        // buildList expects.
        JSONArray array = ManagerConfig.grayPluginList;
        if (array == null || array.length() == 0) {
            return new ArrayList<>();
        }
        return buildList(array);
    }

    /**
     * merge灰度列表
     */
    private static void mergeGrayPluginList(List<MiniApp> result) {
        List<MiniApp> grayConfigList = getGrayConfigList();
        if (CollectionUtils.isEmpty(grayConfigList)) {
            return;
        }
        List<MiniApp> newMiniApp = new ArrayList<>();
        for (MiniApp gray : grayConfigList) {
            String appId = gray.getAppId();
            boolean matched = false;
            // Matching is by appId and stops at the first server entry with the same id.
            for (MiniApp rel : result) {
                String relAppId = rel.getAppId();
                if (relAppId != null && relAppId.equals(appId)) {
                    matched = true;
                    // The version is always overwritten, but ctrlFlags and rawData only when the
                    // gray value is non-empty. For example, server {appId "a", version "1"} merged
                    // with gray {appId "a", version "2", ctrlFlags ""} leaves one entry "a" at
                    // version "2" that keeps its server ctrlFlags.
                    rel.setVersion(gray.getVersion());
                    String loadFlags = gray.getCtrlFlags();
                    if (!TextUtils.isEmpty(loadFlags)) {
                        rel.setCtrlFlags(loadFlags);
                    }
                    String rawData = gray.getRawData();
                    if (!TextUtils.isEmpty(rawData)) {
                        rel.setRawData(rawData);
                    }
                    break;
                }
            }
            // Unmatched gray apps are collected and appended after the loop, because adding to
            // result while iterating over it would throw ConcurrentModificationException.
            if (!matched) {
                newMiniApp.add(gray);
                log.i("add new miniapp from gray list");
            } else {
                log.i(String.format("found gray miniapp %s[%s]", appId, gray.getVersion()));
            }
        }
        result.addAll(newMiniApp);
    }

    /**
     * 检测是否开启离线模式
     */
    private boolean isOfflineModeEnabled(Context context) {
        // Reads the boolean "app.offline.mode" from the private GLOBAL preferences, defaulting to
        // false when it is unset.
        return context.getSharedPreferences(
                GLOBAL, Context.MODE_PRIVATE).getBoolean("app.offline.mode", false);
    }
}
