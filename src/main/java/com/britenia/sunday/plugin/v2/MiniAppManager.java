/*
 * Dispatches JSON commands passed to invoke: they set paths, the preload URL and offline or gray
 * options, load and remove plugins, adjust resource counters and clean cached files. The answer is
 * a status string, a task id or a lookup result. A preload starts with "config" and "preload",
 * which fill static ManagerConfig fields. A later "start" then runs startLoad on a worker thread,
 * which picks a server, offline or fallback config and hands it to processLoadMiniApp. That method
 * checks the manager's own update, loads force-start apps in order and passes the rest to an async
 * task. initManager must run first, because progress and results are posted to its Handler as
 * "heartbeat", "success" and "failed" events.
 */
package com.britenia.sunday.plugin.v2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.MyPlugin;
import com.britenia.sunday.plugin.PMWorkMode;
import com.britenia.sunday.plugin.ResMonitor;
import com.britenia.sunday.plugin.activity.MainActivity;
import com.britenia.sunday.plugin.utils.CacheUtils;
import com.britenia.sunday.plugin.utils.CollectionUtils;
import com.britenia.sunday.plugin.utils.StringUtils;
import com.britenia.sunday.plugin.v2.download.ConfigLoader;
import com.britenia.sunday.plugin.v2.download.PackageLoader;
import com.britenia.sunday.plugin.v2.load.MiniAppLoader;
import com.britenia.sunday.plugin.v2.log.Logger;
import com.britenia.sunday.plugin.v2.model.CtrlFlags;
import com.britenia.sunday.plugin.v2.model.Event;
import com.britenia.sunday.plugin.v2.model.MiniApp;
import com.britenia.sunday.plugin.v2.model.MiniAppPackage;
import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;
import com.britenia.sunday.plugin.v2.storage.MiniAppFileMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum MiniAppManager {
    I;
    private static final Logger log = Logger.getLogger(MiniAppManager.class);
    /**
     * Fixed id handed to startPreload by the "start" command, while loadPluginFromId makes a fresh
     * random id on each call.
     */
    private static final String preloadTaskId = "firstPreloadTaskId";
    private static final String INVOKE_ERROR = "ERROR";
    private static final String INVOKE_SUCCESS = "SUCCESS";

    /**
     * Set by setContext; used as the host context in innerPluginEnv, for host resources in
     * initManager and passed to every MiniAppLoader call.
     */
    private Context context;

    /**
     * Rewritten by startLoad on its worker thread each time a config is fetched; it stays
     * SERVER_MODE until the first load.
     */
    private PMWorkMode workMode = PMWorkMode.SERVER_MODE;

    /**
     * Set only by initManager; startPreload and the load callbacks post Event runnables to it
     * without a null check, so initManager must come before "start".
     */
    private Handler mHandler;

    public void setContext(Context context) {
        this.context = context;
        // Mirrored into ManagerConfig so other classes that read the static config see the same
        // context.
        ManagerConfig.context = context;
    }

    public PMWorkMode getWorkMode() {
        return workMode;
    }

    /**
     * Expects a JSON string such as {"func":"preload","args":{"preloadUrl":"..."}}. A null string,
     * malformed JSON or an unknown "func" all end in ERROR.
     */
    public String invoke(String refId, String instanceId, String args) {
        if (args != null) {
            try {
                JSONObject argsJson = new JSONObject(args);
                // optString returns an empty string rather than null when "func" is absent, so the
                // string switch below cannot fail on null and simply matches no case.
                String method = argsJson.optString("func");
                // Null when "args" is missing or is not an object; each handler that needs it
                // checks for null itself.
                JSONObject argsObj = argsJson.optJSONObject("args");

                switch (method) {
                    case "config":
                        return setConfig(argsObj);
                    case "preload":
                        return preload(argsObj);
                    case "enableOfflineMode":
                        // Only read by the next startLoad; nothing in this dispatcher sets it back
                        // to false.
                        ManagerConfig.offlineMode = true;
                        return INVOKE_SUCCESS;
                    case "start":
                        // SUCCESS here means only that loading was started; the real outcome
                        // arrives later as a Handler event.
                        return startPreload(refId, preloadTaskId);
                    case "loadPluginFromURL":
                        log.e("loadPluginFromURL not support");
                        return INVOKE_ERROR;
                    case "loadPluginFromId":
                        return loadPluginFromId(refId, instanceId, argsObj);
                    case "registerAllEvents":
                        boolean success = CallbackHolder.I.handleRegisterAllEvents(refId);
                        return success ? INVOKE_SUCCESS : INVOKE_ERROR;
                    case "queryPluginState":
                        return queryPluginState(refId, argsObj);
                    case "getPluginList":
                        // The plugin list string is passed to the caller unchanged.
                        return MiniAppPluginHolder.getPluginList();
                    case "removePlugin":
                        return removePlugin(refId, argsObj);
                    case "forceSyncPluginsFromURL":
                        log.e("forceSyncPluginsFromURL not support");
                        return INVOKE_ERROR;
                    case "indexUrl":
                        return internalGetIndexUrl();
                    case "startPluginList":
                        MainActivity.start();
                        return INVOKE_SUCCESS;
                    case "clearMiniAppCache":
                        MiniAppFileMgr.cleanAllFile();
                        return INVOKE_SUCCESS;
                    case "setGrayPluginList":
                        if (argsObj == null) {
                            return INVOKE_ERROR;
                        }
                        // An "args" object without a "data" array stores null as the gray list.
                        setGrayPluginList(argsObj);
                        return INVOKE_SUCCESS;
                    case "setGrayMode":
                        // A missing "args" still returns SUCCESS, because setGrayMode ignores null
                        // and leaves the cached setting unchanged.
                        setGrayMode(argsObj);
                        return INVOKE_SUCCESS;
                    case "resMonitorInc":
                        if (argsObj != null) {
                            // Missing "args" is silently accepted; a missing "resName" passes an
                            // empty name to the monitor.
                            ResMonitor.I.inc(argsObj.optString("resName"));
                        }
                        return INVOKE_SUCCESS;
                    case "resMonitorDec":
                        if (argsObj != null) {
                            ResMonitor.I.dec(argsObj.optString("resName"));
                        }
                        return INVOKE_SUCCESS;
                    case "resMonitorSet":
                        if (argsObj != null) {
                            // "value" defaults to 0 when absent or not a number.
                            ResMonitor.I.set(argsObj.optString("resName"), argsObj.optInt("value", 0));
                        }
                        return INVOKE_SUCCESS;
                    case "cleanOldMiniAppFile":
                        MiniAppFileMgr.cleanOldFile();
                        return INVOKE_SUCCESS;
                }
            } catch (JSONException e) {
                // Only the JSONObject constructor throws here, since every other read uses the
                // non-throwing opt methods; control falls through to ERROR.
                e.printStackTrace();
            }
        }
        return INVOKE_ERROR;
    }

    /**
     * A missing "args" gives ERROR.
     */
    public String queryPluginState(String refId, JSONObject argsObj) {
        if (argsObj == null) {
            return INVOKE_ERROR;
        }
        String pluginId = argsObj.optString("pluginId");
        // A missing "pluginId" becomes an empty string and is looked up as such.
        MiniAppPlugin miniapp = MiniAppPluginHolder.get(pluginId);
        if (miniapp == null) {
            // Callers tell a missing plugin apart from a real state by this literal text rather
            // than by ERROR.
            return "not found";
        } else {
            return miniapp.getState();
        }
    }

    private void setGrayPluginList(JSONObject argsObj) {
        JSONArray data = argsObj.optJSONArray("data");
        ManagerConfig.grayPluginList = data;
    }

    /**
     * Removing an id that is not loaded only logs it and still returns SUCCESS, so repeated calls
     * are harmless.
     */
    private String removePlugin(String refId, JSONObject argsObj) {
        if (argsObj == null) {
            return INVOKE_ERROR;
        }
        String pluginId = argsObj.optString("pluginId");
        if (MiniAppPluginHolder.get(pluginId) == null) {
            log.i(String.format("%s not found", pluginId));
        } else {
            MiniAppPluginHolder.remove(pluginId);
        }
        return INVOKE_SUCCESS;
    }

    /**
     * Returns null when no preload URL has been set; otherwise only the domain part worked out by
     * StringUtils.
     */
    private String internalGetIndexUrl() {
        if (TextUtils.isEmpty(ManagerConfig.preloadUrl)) {
            return null;
        } else {
            return StringUtils.getUrlDomain(ManagerConfig.preloadUrl);
        }
    }

    private String startPreload(String refId, String taskId) {
        // Both directories come from the "config" command, which must succeed before "start".
        if (ManagerConfig.managerUpdatePath == null ||
                ManagerConfig.miniAppPath == null) {
            log.e("config managerUpdatePath and miniAppPath first.");
            return INVOKE_ERROR;
        } else {
            if (StringUtils.isAnyEmpty(ManagerConfig.preloadUrl)) {
                // With no preload URL, nothing is loaded and a "success" event is posted straight
                // away with a message.
                mHandler.post(Event.create("success", "预加载地址为空"));
            } else {
                loadMiniAppsByUrl(ManagerConfig.preloadUrl);
            }
            return INVOKE_SUCCESS;
        }
    }

    /**
     * Returns false only when this manager appears in the config with a different version and its
     * package download fails. It also removes the manager's entry from the caller's list, so the
     * entry is never treated as an ordinary app.
     */
    private boolean processMgrSelf(List<MiniApp> miniAppList) {
        // 检查自更新
        MiniApp mgrMiniApp = null;
        for (MiniApp miniapp : miniAppList) {
            // The manager is matched by comparing each appId with the running plugin's id.
            if (miniapp.getAppId().equals(MyPlugin.i().id())) {
                mgrMiniApp = miniapp;
                break;
            }
        }
        if (mgrMiniApp == null) {
            return true;
        } else {
            miniAppList.remove(mgrMiniApp);
        }
        // compare version
        String curVer = MyPlugin.i().version();
        String cfgVer = mgrMiniApp.getVersion();
        // Versions are compared as plain strings, so "1.2" against "1.2.0" counts as a change and
        // triggers a download, whichever is newer.
        boolean needUpdate = !curVer.equals(cfgVer);

        if (!needUpdate) {
            log.i("manager version hit, skip update");
            return true;
        } else {
            LoadResult<MiniAppPackage> loadResult =
                    PackageLoader.I.getMgrPackage(mgrMiniApp);
            if (loadResult.isSuccess()) {
                log.i("download manager update success.");
                return true;
            } else {
                log.e("download manager update failed." + loadResult);
                return false;
            }
        }
    }

    /**
     * Runs on the loader thread. The steps are: manager self-update, then drop already-loaded
     * apps, then force-start apps loaded in turn, then the result callback, then the async task,
     * then saving the offline config.
     */
    private void processLoadMiniApp(List<MiniApp> miniApps,
                                    LoadMiniAppListCallback callback) {
        callback.onProgress();

        // Because processMgrSelf removes the manager entry first, the snapshots below never
        // contain it.
        if (!processMgrSelf(miniApps)) {
            // 自更新失败，认为本次任务失败
            callback.onResult(LoadResult.ERROR_UPDATE_PLUGINMGR);
            return;
        }

        // 到这里为止，Plugin Manager and App Config load success

        LoadResult<MiniAppPlugin> loadResult;

        // Snapshots taken before already-loaded apps are filtered out. appList keeps every
        // configured app until the force-start ones leave it for the async task, configApps keeps
        // them all and is what gets saved as the offline config, while miniApps ends up holding
        // only the unloaded ones.
        List<MiniApp> appList = new ArrayList<>(miniApps);
        List<MiniApp> configApps = new ArrayList<>(miniApps);

        // 移除不用处理的app
        callback.onProgress();
        // After this loop miniApps is used only for the size logged below; the async task receives
        // appList instead.
        Iterator<MiniApp> iterator = miniApps.iterator();
        while (iterator.hasNext()) {
            MiniApp miniApp = iterator.next();

            String appId = miniApp.getAppId();
            if (MiniAppPluginHolder.containsKey(appId)) {
                iterator.remove();
                log.i(String.format("had been loaded, remove %s,", miniApp));
            }
        }

        // start syncstart app
        callback.onProgress();
        // Force-start apps are taken from appList, so one that is already held in
        // MiniAppPluginHolder is passed to MiniAppLoader again.
        List<MiniApp> forceStartMiniApps = findAllForceStartMiniApps(appList);
        if (!CollectionUtils.isEmpty(forceStartMiniApps)) {
            // force start app list not empty
            log.i("force start app load start.");
            loadResult = null;
            // Loading stops at the first failure. For example, with three force-start apps where
            // the second fails, the third is never tried. The callback then gets the second's
            // result, and neither the async task nor the offline config save happens.
            for (MiniApp app : forceStartMiniApps) {
                callback.onProgress();

                loadResult = MiniAppLoader.I.load(context, app, getPluginEnv());
                if (!loadResult.isSuccess()) {
                    log.e(String.format("%s load error %s, stop task.", app, loadResult));
                    break;
                } else {
                    log.i(String.format("load %s success", app));
                }
            }
            // loadResult cannot be null here, because this branch runs only when the list has at
            // least one app and the loop sets it each pass.
            if (!loadResult.isSuccess()) {
                callback.onResult(loadResult);
                return;
            }
            log.i("force start app load finished.");
        }
        // "success" is reported once the force-start apps are loaded, before any of the remaining
        // apps have been loaded.
        callback.onResult(LoadResult.SUCCESS);

        // Removes the apps just loaded so the async task does not load them a second time.
        appList.removeAll(forceStartMiniApps);

        log.i("summit async load task, size " + miniApps.size());
        MiniAppAsyncLoadTask task = new MiniAppAsyncLoadTask(
                context, getPluginEnv(), appList
        );
        task.execute();

        // Only a config fetched from the server is saved as the offline list, so offline and
        // fallback runs never overwrite it.
        if (workMode == PMWorkMode.SERVER_MODE) {
            ConfigLoader.I.setOfflineConfigList(configApps);
        }
    }

    /**
     * Keeps config order, so force-start apps load in the order the config lists them.
     */
    private List<MiniApp> findAllForceStartMiniApps(List<MiniApp> miniApps) {
        int size = miniApps.size();
        List<MiniApp> forceSyncStartList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            MiniApp miniApp = miniApps.get(i);
            if (CtrlFlags.needSyncStart(miniApp)) {
                forceSyncStartList.add(miniApp);
            }
        }
        return forceSyncStartList;
    }

    public IPluginEnv getPluginEnv() {
        return innerPluginEnv;
    }

    /**
     * Both "miniAppPath" and "managerUpdateDir" are required; the paths are only wrapped in File
     * objects, not created or checked.
     */
    private String setConfig(JSONObject args) {
        if (args == null) {
            return INVOKE_ERROR;
        }
        String miniAppPath = args.optString("miniAppPath");
        String managerUpdatePath = args.optString("managerUpdateDir");

        if (StringUtils.isAnyEmpty(miniAppPath, managerUpdatePath)) {
            return INVOKE_ERROR;
        } else {
            ManagerConfig.miniAppPath = new File(miniAppPath);
            ManagerConfig.managerUpdatePath = new File(managerUpdatePath);
            return INVOKE_SUCCESS;
        }
    }

    private String preload(JSONObject args) {
        if (args == null) {
            return INVOKE_ERROR;
        }
        // A missing key stores an empty string, which startPreload then treats as having no
        // preload URL.
        String preloadUrl = args.optString("preloadUrl");
        ManagerConfig.preloadUrl = preloadUrl;
        return INVOKE_SUCCESS;
    }


    /**
     * Stores "enabled" only when "open" is true; a false or missing "open" stores "false", and a
     * null object leaves the cache untouched.
     */
    public void setGrayMode(JSONObject grayMode) {
        if (grayMode != null) {
            if (grayMode.optBoolean("open", false)) {
                CacheUtils.cacheString("enableGrayPluginConfig", "enabled");
            } else {
                CacheUtils.cacheString("enableGrayPluginConfig", "false");
            }
        }
    }

    private void loadMiniAppsByUrl(String url) {
        // Each call makes its own single-thread executor. shutdown lets the submitted task finish
        // and then ends the thread, so two "start" commands run side by side.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                startLoad(url, new LoadMiniAppListCallback() {
                    @Override
                    public void onProgress() {
                        // Every progress step becomes a "heartbeat" event, so the caller sees
                        // activity during long downloads.
                        mHandler.post(Event.create("heartbeat", ""));
                    }

                    @Override
                    public void onResult(LoadResult result) {
                        if (result.isSuccess()) {
                            mHandler.post(Event.create("success", result.getMsg()));
                        } else {
                            mHandler.post(Event.create("failed", result.getMsg()));
                        }
                    }
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Picks the source: the server config, or the offline list when offline mode is on. If that
     * fails it tries the fallback config. For example, offline mode with a failing offline list
     * and a working fallback ends in FALLBACK_MODE, and processLoadMiniApp then skips saving. If
     * the fallback also fails, the mode is ERROR_MODE and the callback gets the first failure, not
     * the fallback's.
     */
    private void startLoad(String url, LoadMiniAppListCallback callback) {
        try {
            LoadResult<List<MiniApp>> loadResult;

            callback.onProgress();

            if (!ManagerConfig.offlineMode) {
                workMode = PMWorkMode.SERVER_MODE;
                loadResult = ConfigLoader.I.getServerConfig(url);
                log.i("server config " + String.valueOf(loadResult.getResult()));
            } else {
                workMode = PMWorkMode.OFFLINE_MODE;
                log.i("try get offline config.");
                loadResult = ConfigLoader.I.getOfflineConfigList();
                log.i("offline config " + String.valueOf(loadResult.getResult()));
            }

            if (!loadResult.isSuccess()) {
                log.i("try get fallback config");
                workMode = PMWorkMode.FALLBACK_MODE;
                LoadResult<List<MiniApp>> fallbackResult = ConfigLoader.I.getFallbackConfig();
                if (!fallbackResult.isSuccess()) {
                    log.e("get fallback config error " + fallbackResult);
                    log.e("get all config error");
                    workMode = PMWorkMode.ERROR_MODE;

                    callback.onResult(loadResult);
                    return;
                }
                loadResult = fallbackResult;
                log.i("fallback config " + String.valueOf(loadResult.getResult()));
            }

            // 到这里为止，config load result success

            List<MiniApp> miniApps = loadResult.getResult();
            // An empty config is reported at once without loading anything, so the manager's own
            // update check is skipped too.
            if (miniApps.size() == 0) {
                log.i("config is empty");
                callback.onResult(LoadResult.create(0, "小程序配置为空"));
            } else {
                processLoadMiniApp(miniApps, callback);
            }
        } catch (Exception e) {
            log.e("load exception ", e);
            callback.onResult(LoadResult.ERROR_UNKNOWN);
        }
    }

    /**
     * 1. 设置必要的回调SDK函数
     * 2. 初始化本manager plugin以及host plugin（如果有）
     */
    public void initManager(Handler mHandler) {
        // Registers this manager and the host app in MiniAppPluginHolder. That lets lookups,
        // getPluginResource and the already-loaded filter in processLoadMiniApp see them;
        // setContext must come first, because the host entry takes its resources from context.
        this.mHandler = mHandler;

        // 初始化自己
        MiniApp manager = new MiniApp();
        manager.setAppId(MyPlugin.i().id());
        manager.setName(MyPlugin.i().name());
        manager.setVersion(MyPlugin.i().version());
        MiniAppPlugin plugin = new MiniAppPlugin(new MiniAppPackage(manager));
        plugin.setPlugin(MyPlugin.i());
        plugin.setResources(MyPlugin.i().getResources());
        MiniAppPluginHolder.add(plugin);

        // 初始化宿主app
        IPlugin hostApp = innerPluginEnv.getPluginHostApp();
        if (hostApp != null) {
            MiniApp host = new MiniApp();
            host.setAppId(hostApp.id());
            host.setName(hostApp.name());
            host.setVersion(hostApp.version());
            MiniAppPlugin appPlugin = new MiniAppPlugin(new MiniAppPackage(host));
            appPlugin.setPlugin(hostApp);
            appPlugin.setResources(context.getResources());

            MiniAppPluginHolder.add(appPlugin);
        }
    }

    /**
     * "appId", "version" and "url" are required; "loadFlags" may be absent and then becomes an
     * empty string.
     */
    private String loadPluginFromId(String refId, String instanceId, JSONObject args) {
        if (args == null) {
            return INVOKE_ERROR;
        }
        String appId = args.optString("appId");
        String version = args.optString("version");
        String url = args.optString("url");
        String loadFlags = args.optString("loadFlags");

        if (StringUtils.isAnyEmpty(appId, url, version)) {
            return INVOKE_ERROR;
        } else {
            return loadPluginFromID(refId, appId, version, url, loadFlags);
        }
    }

    private String loadPluginFromID(String refId, String appId, String version,
                                    String url, String loadFlags) {

        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            // async load mini app
            String taskId = StringUtils.randomId();
            MiniApp miniApp = new MiniApp();
            miniApp.setAppId(appId);
            miniApp.setVersion(version);
            miniApp.setLocation(url);
            miniApp.setCtrlFlags(loadFlags);

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // An app that is already held is reported as finished with its current package
                    // paths; the requested version is not compared here.
                    if (MiniAppPluginHolder.containsKey(appId)) {
                        doCallbackLoaded(MiniAppPluginHolder.get(appId));
                    } else {
                        LoadResult<MiniAppPlugin> loadResult
                                = MiniAppLoader.I.load(context, miniApp, getPluginEnv());
                        if (loadResult.isSuccess()) {
                            MiniAppPlugin miniAppPlugin = loadResult.getResult();
                            log.i(String.format("load %s success",
                                    miniAppPlugin.getAppPackage().getMiniApp()));

                            doCallbackLoaded(miniAppPlugin);
                        } else {
                            doCallbackLoadError(loadResult);
                        }
                    }
                }

                // Builds the "pluginLoadFailed" payload: appId, plus errCode and errMsg taken from
                // the failed result.
                private void doCallbackLoadError(LoadResult result) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("appId", miniApp.getAppId());
                        if (!result.isSuccess()) {
                            params.put("errCode", result.getCode());
                            params.put("errMsg", result.getMsg());
                        }
                    } catch (JSONException ignore) {
                    }
                    CallbackHolder.I.onMiniAppEvent(refId, taskId, miniApp, "pluginLoadFailed", params);
                }

                // Builds the "pluginLoadFinished" payload with the unzip directory and download
                // URL of the package that is now held.
                private void doCallbackLoaded(MiniAppPlugin plugin) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("appId", plugin.getAppId());
                        params.put("localPath", plugin.getAppPackage().getLocalUnzipDir());
                        params.put("remotePath", plugin.getAppPackage().getDownloadUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CallbackHolder.I.onMiniAppEvent(refId, taskId, miniApp, "pluginLoadFinished", params);
                }
            });
            executor.shutdown();
            // Returned at once; the load itself runs on the executor thread.
            return taskId;
        }
    }

    /**
     * Bridges the loading steps to Handler events; onProgress may fire many times before a result.
     */
    private interface LoadMiniAppListCallback {
        void onProgress();

        void onResult(LoadResult result);
    }

    /**
     * Passed to every loaded mini app. Most calls go to MyPlugin's own env, but it supplies this
     * manager's context as the host context and looks up resources in MiniAppPluginHolder.
     */
    private IPluginEnv innerPluginEnv = new IPluginEnv() {
        // Captured once, when the enum constant is built.
        private IPluginEnv hostPluginEnv = MyPlugin.i().getPluginEnvObj();

        @Override
        public IPlugin getPluginHostApp() {
            return hostPluginEnv.getPluginHostApp();
        }

        @Override
        public String appVersionName() {
            return hostPluginEnv.appVersionName();
        }

        @Override
        public long appVersionCode() {
            return hostPluginEnv.appVersionCode();
        }

        @Override
        public boolean onEvent(String evName, String evArgs) {
            // Every event is refused, so mini apps cannot raise events through this env.
            return false;
        }

        @Override
        public Handler getMainHandler() {
            return hostPluginEnv.getMainHandler();
        }

        @Override
        public Handler getAsyncHandler() {
            return hostPluginEnv.getAsyncHandler();
        }

        @Override
        public Context getHostContext() {
            return context;
        }

        @Override
        public Class getProxyActivityClass(String proxyName) {
            // Fetches MyPlugin's env again on each call instead of using hostPluginEnv.
            IPluginEnv pluginEnvObj = MyPlugin.i().getPluginEnvObj();
            Class proxyActivityClass = pluginEnvObj.getProxyActivityClass(proxyName);
            log.i("proxyActivityClass -> " + proxyActivityClass);
            return proxyActivityClass;
        }

        @Override
        public Resources getPluginResource(String pluginId) {
            // Returns null for an id that is not held, including one removed through
            // "removePlugin".
            MiniAppPlugin miniAppPlugin = MiniAppPluginHolder.get(pluginId);
            if (miniAppPlugin == null) {
                return null;
            } else {
                return miniAppPlugin.getResources();
            }
        }

        public IManager getPluginManager() {
            // Hands out the MyPlugin instance as the manager.
            return MyPlugin.i();
        }

        @Override
        public void trace(String traceInfo) {
            hostPluginEnv.trace(traceInfo);
        }

        @Override
        public void error(String errorInfo) {
            hostPluginEnv.error(errorInfo);
        }
    };

}
