package com.britenia.sunday.plugin.providers;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.MyPlugin;
import com.britenia.sunday.plugin.entity.MiniApp;
import com.britenia.sunday.plugin.http.HttpUtils;
import com.britenia.sunday.plugin.utils.CacheUtils;
import com.britenia.sunday.plugin.utils.FileUtils;
import com.britenia.sunday.plugin.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小程序数据提供者
 */
public class MiniAppDataProvider {
    public static final String ASSETS_PREFIX = "assets://";

    /**
     * 获取预下载小程序列表信息
     *
     * @param url      接口地址
     * @param callback 回调
     */
    public static void getPreloadMiniAppList(final String url, final HttpCallback<List<MiniApp>> callback) {
        // Cache fallback is off here, so a failed request or unparseable body is reported as -101
        // and no cached copy is read.
        getPreloadMiniAppList(url, false, callback);
    }

    /**
     * 获取预下载小程序列表信息
     *
     * @param url               接口地址
     * @param useCacheIfApiFail 请求接口问题失败时是否使用缓存
     * @param callback          回调
     */
    public static void getPreloadMiniAppList(final String url, final boolean useCacheIfApiFail, final HttpCallback<List<MiniApp>> callback) {
        // Asset URLs skip HTTP entirely, and the useCacheIfApiFail flag is ignored for them.
        if (url.startsWith(ASSETS_PREFIX)) { // 从assets目录读取数据
            handleAssetsListAsync(url, callback);
            return;
        }

        // Both timeouts are 10 seconds, and the callback is requested off the main thread, so
        // callers must post back to the UI thread themselves.
        HttpUtils
                .newTask()
                .get()
                .url(url)
                .connectTimeout(10000)
                .readTimeout(10000)
                .callBackOnMainThread(false)
                .post(new com.britenia.sunday.plugin.http.HttpCallback<String>() {
                    @Override
                    protected void onError(int statusCode, Exception e) {
                        String response = null;
                        // With fallback on, an empty cache gives -100, a cached body that isn't an
                        // object with a "data" array gives -102, and a parsed cache gives 0 with
                        // the cached text as the json argument.
                        if (useCacheIfApiFail) {
                            // The cache is keyed by the request URL, so the cached body must
                            // belong to this exact URL.
                            response = CacheUtils.getCacheAsString(url);
                            if (TextUtils.isEmpty(response)) { // 请求接口问题失败，且缓存读取失败
                                callback.onResult(-100, null, null);
                                return;
                            }

                            try {
                                JSONArray data = new JSONObject(response).getJSONArray("data");

                                List<MiniApp> list;
                                if (null != (list = buildList(data, url))) { // 请求接口问题失败，成功从缓存读取数据
                                    callback.onResult(0, list, response);
                                    return;
                                }
                            } catch (JSONException e2) {
                                e.printStackTrace();
                                callback.onResult(-102, null, null);
                                return;
                            }
                        }

                        // Reached when cache fallback is disabled.
                        callback.onResult(-101, null, null);
                    }

                    @Override
                    protected void onResult(String response) {
                        List<MiniApp> list = null;
                        try {
                            JSONArray data = new JSONObject(response).getJSONArray("data");
                            list = buildList(data, url); // 尝试解析请求返回的字符串
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The list stays null only when the body isn't a JSON object holding a
                        // "data" array, which is what triggers the cache read.
                        if (null == list && useCacheIfApiFail) {
                            // Reassigning response makes the final callback pass the cached text
                            // instead of the server body.
                            response = CacheUtils.getCacheAsString(url); // 请求接口正常，但解析数据失败，尝试从缓存读取
                            if (TextUtils.isEmpty(response)) { // 请求接口正常，但解析数据失败，且缓存读取失败
                                callback.onResult(-100, null, null);
                                return;
                            }

                            try {
                                JSONArray data = new JSONObject(response).getJSONArray("data");
                                list = buildList(data, url); // 尝试解析缓存数据
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                callback.onResult(-102, null, null);
                                return;
                            }
                        }

                        // If the cache is disabled and parsing failed, the list is null and this
                        // reports the failure as code -101.
                        callback.onResult(null == list ? -101 : 0, list, response);
                    }
                });
    }

    /**
     * 从assets目录读取预下载小程序列表
     *
     * @param url 资源路径
     * @param cb  回调
     */
    private static void handleAssetsListAsync(final String url, final HttpCallback<List<MiniApp>> cb) {
        // The asset read happens on a new thread, so the callback runs on that thread and not the
        // caller's.
        new Thread() {
            @Override
            public void run() {
                super.run();
                IPluginEnv objPluginEnv = MyPlugin.i().getPluginEnvObj();
                Context hostContext = objPluginEnv.getHostContext();
                AssetManager assetManager = hostContext.getAssets();
                try {
                    InputStream inputStream = assetManager.open(url.substring(ASSETS_PREFIX.length()));
                    String jsonString = FileUtils.readStreamAsText(inputStream);
                    // An asset file must hold a top-level JSON array, unlike an HTTP response,
                    // where the array sits under "data".
                    JSONArray data = new JSONArray(jsonString);
                    List<MiniApp> list;
                    if (null != (list = buildList(data, url))) {
                        cb.onResult(0, list, jsonString);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after an IOException or JSONException; either one is logged and reported
                // only as -101.
                cb.onResult(-101, null, null);
            }
        }.start();
    }

    /**
     * 根据json构建实体列表
     *
     * @param data json数组
     * @param url  url
     * @return 实体列表
     */
    private static List<MiniApp> buildList(JSONArray data, String url) {
        // A null or empty array yields an empty list rather than null.
        List<MiniApp> tempList = new ArrayList<>();
        if (null != data && data.length() > 0) {
            int length = data.length();
            // The domain is derived once from the source URL and shared by every entry.
            final String urlDomain = getUrlDomain(url);
            for (int i = 0; i < length; i++) {
                JSONObject packageInfo = data.optJSONObject(i);
                // optString gives an empty string for missing keys, so absent fields become ""
                // rather than failing the parse.
                String appId = packageInfo.optString("appId"); // 小程序id
                String name = packageInfo.optString("name"); // 小程序名称
                String version = packageInfo.optString("version"); // 小程序版本号
                String location = packageInfo.optString("location"); // 小程序下载地址
                String pathUrl = packageInfo.optString("pathUrl"); // 小程序加载页地址
                String ctrlFlags = packageInfo.optString("ctrlFlags");
                String rawData = packageInfo.optString("rawData");

                MiniApp miniApp = new MiniApp();
                miniApp.setCurrentDomain(urlDomain);
                miniApp.setAppId(appId);
                miniApp.setName(name);
                miniApp.setVersion(version);
                miniApp.setUrl(location);
                miniApp.setRemotePath(pathUrl);
                miniApp.setLoadFlags(ctrlFlags);
                miniApp.setRawData(rawData);
                tempList.add(miniApp);
            }
        }
        return tempList;
    }

    /**
     * 根据url获取域名
     *
     * @param url url地址
     * @return 域名
     */
    private static String getUrlDomain(String url) {
        // A null or empty URL gives an empty domain.
        if (StringUtils.isAnyEmpty(url)) {
            return "";
        }

        try {
            URI uri = new URI(url);
            String schema = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();

            return String.format("%s://%s%s", schema, host, port == -1 ? "" : ":" + port);
        } catch (URISyntaxException e) {
            return "";
        }
    }

    /**
     * The code is 0 on success; -100 means the cache was empty, -101 means the request or asset
     * failed, and -102 means the cached body couldn't be parsed.
     */
    public interface HttpCallback<T> {
        void onResult(int code, T result, String json);
    }
}
