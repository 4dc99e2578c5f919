/*
 * Manages the mini apps loaded as plugins. The host drives it through invoke with JSON commands:
 * it first sets the directories and a preload URL, then starts a preload. The preload fetches the
 * app list, updates the manager itself when its version differs, loads apps flagged forceSyncStart
 * one at a time, and starts the rest asynchronously. A coarse state field decides which commands
 * are accepted: setters work only before start, and most load, query and removal commands only
 * once the manager is ready. globalMiniAppMap is the shared registry used by loading, queries,
 * removal and the environment handed to apps, while callbackWrapperMaps holds the listeners that
 * receive mini app events.
 */
package com.britenia.sunday.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.entity.CallbackWrapper;
import com.britenia.sunday.plugin.entity.MiniApp;
import com.britenia.sunday.plugin.helper.FileDownloadListener;
import com.britenia.sunday.plugin.helper.MiniAppLoadTracker;
import com.britenia.sunday.plugin.base.Collections;
import com.britenia.sunday.plugin.providers.MiniAppDataProvider;
import com.britenia.sunday.plugin.utils.CacheUtils;
import com.britenia.sunday.plugin.utils.FileUtils;
import com.britenia.sunday.plugin.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import static java.util.Collections.synchronizedMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared as an enum with a single constant, so every caller shares one instance of this state.
 */
public enum MiniAppManager {
    I;

    public static final String TAG = MiniAppManager.class.getSimpleName();
    public static final String INVOKE_SUCCESS = "SUCCESS";
    public static final String INVOKE_ERROR = "ERROR";

    /**
     * State flow: INITIAL until start; RUNNING during the first preload, then READY or ERROR from
     * its result; FORCE_SYNCING during a forced re-sync begun from READY, which always ends in
     * READY; EXITING once the plugin is destroyed.
     */
    private static final int STATE_INITIAL = 0;

    private static final int STATE_RUNNING = 10;

    private static final int STATE_READY = 20;

    private static final int STATE_ERROR = -10;

    private static final int STATE_EXITING = 30;

    private static final int STATE_FORCE_SYNCING = 15;

    private Context context;
    /**
     * Directory for downloaded and unpacked mini apps; clearMiniAppCache empties it.
     */
    private String miniappPath;
    /**
     * URL of the app list fetched by start; when empty, start skips the fetch and goes straight to
     * ready.
     */
    private String preloadUrl;
    /**
     * Directory that receives a new manager package, stored as manager_update.zip once complete.
     */
    private String managerUpdatePath;

    /**
     * Fixed task id for the start preload, so its tracker always sits under the same key in
     * loadTrackerMap.
     */
    private String preloadTaskId = "firstPreloadTaskId";

    /**
     * Volatile because executor threads write it when loads finish, while invoke callers read it
     * on their own threads.
     */
    private volatile int state = STATE_INITIAL;

    /**
     * Plain HashMap; every access is wrapped in a synchronized block on the map itself.
     */
    private Map<String, CallbackWrapper> callbackWrapperMaps = new HashMap<>();
    /**
     * Load trackers keyed by task id; the task id returned to a caller names its entry here.
     */
    private Map<String, MiniAppLoadTracker> loadTrackerMap = synchronizedMap(new HashMap<>());
    /**
     * Registry keyed by app id, or by a temporary id for apps loaded from a bare URL; any
     * iteration must hold the map's lock, as getPluginList and onPluginDestroy do.
     */
    private Map<String, MiniApp> globalMiniAppMap = synchronizedMap(new HashMap<>());

    /**
     * URL of the latest forced sync; processLoadMiniApp caches that sync's response under it.
     */
    private String lastPreloadUrl;

    /**
     * Environment handed to mini apps: it forwards most calls to the host environment but answers
     * the context, plugin resources and manager lookup itself.
     */
    private IPluginEnv innerPluginEnv = new IPluginEnv() {

        @Override
        public IPlugin getPluginHostApp() {
            return MyPlugin.i().getPluginEnvObj().getPluginHostApp();
        }

        @Override
        public String appVersionName() {
            return MyPlugin.i().getPluginEnvObj().appVersionName();
        }

        @Override
        public Context getHostContext() {
            return context;
        }

        @Override
        public Class getProxyActivityClass(String proxyName) {
            IPluginEnv pluginEnv = MyPlugin.i().getPluginEnvObj();
            Class clazz = pluginEnv.getProxyActivityClass(proxyName);
            Log.i(TAG, "proxyActivityClass -> " + clazz);
            return clazz;
        }

        // Returns null for an id that is not registered, including after removePlugin or
        // onPluginDestroy has dropped it.
        public Resources getPluginResource(String pluginId) {
            MiniApp miniApp = globalMiniAppMap.get(pluginId);
            if (miniApp == null) {
                return null;
            }
            return miniApp.getPluginResources();
        }

        public IManager getPluginManager() {
            return MyPlugin.i();
        }

        @Override
        public void trace(String traceInfo) {
            IPluginEnv h = MyPlugin.i().getPluginEnvObj();
            if (h != null) {
                h.trace(traceInfo);
            }
        }

        @Override
        public void error(String errorInfo) {
            IPluginEnv h = MyPlugin.i().getPluginEnvObj();
            if (h != null) {
                h.error(errorInfo);
            }
        }

        // Always reports the event as not handled.
        @Override
        public boolean onEvent(String evName, String evArgs) {
            return false;
        }
    };

    /**
     * Uptime of the last heartbeat sent; starting at 0 lets the first call fire once uptime passes
     * 200 ms.
     */
    private long lastHeartbeatTimestamp = 0L;


    /**
     * Ignored once start has left the initial state, so the context given to apps stays fixed for
     * the run.
     */
    public void setContext(Context context) {
        if (state != STATE_INITIAL) {
            // not in init state
            return;
        }

        this.context = context;
    }

    @Nullable
    public MiniApp getMiniApp(String miniappId) {
        if (globalMiniAppMap.containsKey(miniappId)) {
            return globalMiniAppMap.get(miniappId);
        }
        return null;
    }

    /**
     * Sets EXITING, then stops each registered app except the manager's own entry from
     * initManager, whose plugin is MyPlugin.i(), and empties the registry. Values are set to null
     * during the loop and removed only afterwards by clear, which avoids structural changes while
     * iterating.
     */
    public void onPluginDestroy() {
        state = STATE_EXITING;

        synchronized (globalMiniAppMap) {
            Set<Map.Entry<String, MiniApp>> entries = globalMiniAppMap.entrySet();
            for (Map.Entry<String, MiniApp> e : entries) {
                MiniApp miniApp = e.getValue();
                if (miniApp != null && miniApp.getPlugin() != MyPlugin.i()) {
                    miniApp.stop();
                    e.setValue(null);
                }
            }

            globalMiniAppMap.clear();
        }
    }

    /**
     * manager 被调用
     *
     * @param refId      从哪个插件ID中来
     * @param instanceId 实例id
     * @param args       参数
     * @return 执行结果
     */
    public String invoke(String refId, String instanceId, String args) {
        // Dispatches on the "func" field and passes along its "args" object. Null args, unparsable
        // JSON, a missing func (optString then gives an empty string) or an unknown name all fall
        // through to ERROR.
        JSONObject jsonObject;
        if (args != null) {
            try {
                jsonObject = new JSONObject(args);
                String actionName = jsonObject.optString("func");
                JSONObject argsObj = jsonObject.optJSONObject("args");
                switch (actionName) {
                    case "config":
                        return setConfig(argsObj);
                    case "preload":
                        return preload(argsObj);
                    case "start":
                        // Start ignores its args and always uses the fixed preload task id.
                        return startPreload(refId, preloadTaskId);
                    case "loadPluginFromURL":
                        // argsObj is a JSONObject, so this resolves to the overload that validates
                        // args, not the one taking a flags string.
                        return loadPluginFromURL(refId, instanceId, argsObj);
                    case "loadPluginFromId":
                        return loadPluginFromId(refId, instanceId, argsObj);
                    case "registerAllEvents":
                        return handleRegisterAllEvents(refId);
                    case "queryPluginState":
                        return queryPluginState(refId, argsObj);
                    case "getPluginList":
                        return getPluginList();
                    case "removePlugin":
                        return removePlugin(refId, argsObj);
                    case "forceSyncPluginsFromURL":
                        return forceSyncPluginsFromURL(refId, argsObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return INVOKE_ERROR;
    }

    /**
     * Needs both directories from config and runs at most once: after the first successful call
     * the state is no longer INITIAL.
     */
    private String startPreload(String refId, String taskId) {
        if (state != STATE_INITIAL) {
            return INVOKE_ERROR;
        }

        if (StringUtils.isAnyEmpty(miniappPath, managerUpdatePath)) {
            return INVOKE_ERROR;
        }

        state = STATE_RUNNING;

        // With no preload URL, the ready state and the success event are set on a separate thread,
        // so the caller gets SUCCESS without waiting for them.
        if (StringUtils.isAnyEmpty(preloadUrl)) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    state = STATE_READY;
                    MyPlugin.i().onEvent("success", "preload url is empty.");
                }
            });
            executor.shutdown();

            return INVOKE_SUCCESS;
        }

        heartbeat();

        // The preload result becomes the manager state directly: ERROR on API failure or a failed
        // force-start app, READY otherwise. useCacheIfApiError is false here, whereas the forced
        // sync defaults it to true.
        loadMiniAppsByUrl(refId, taskId, preloadUrl, false, new LoadMiniAppListCallback() {
            @Override
            public void onResult(int targetState, String msg) {
                state = targetState;
                Log.i(TAG, "loadMiniAppsByUrlmsg: " + msg);
            }
        });

        return INVOKE_SUCCESS;
    }

    /**
     * Takes the manager's own entry out of the list so it is never loaded as an ordinary app, and
     * downloads a new package when the version strings differ in either direction. Returns false,
     * which stops the whole load, when the entry carries forceSpecialVersion (after a restartApp
     * event) or when the download ends with a cause the switch does not list, since result keeps
     * its initial false.
     */
    private boolean processMgrSelf(List<MiniApp> miniApps) {
        MiniApp selfMiniApp = null;

        for (MiniApp miniApp : miniApps) {
            if (miniApp.getAppId().equals(MyPlugin.i().id())) {
                selfMiniApp = miniApp;
                break;
            }
        }

        if (selfMiniApp == null) {
            // remote no self mini app
            return true;
        }

        // Removal comes before the force-sync check, so during a forced sync the manager entry is
        // dropped without any update.
        miniApps.remove(selfMiniApp);

        if (state == STATE_FORCE_SYNCING) {
            // cannot update mgr mini app in forceSyncPluginsFromURL
            return true;
        }

        if (!MyPlugin.i().version().equals(selfMiniApp.getVersion())) {
            // version not equals, update manager

            // removed manager_update.zip.downloading if exists
            FileUtils.delete(new File(getManagerUpdatePath(), "manager_update.zip.downloading"));

            // Downloads under a .downloading name so a partial file is never taken for a finished
            // manager_update.zip; the rename happens only on COMPLETED.
            DownloadTask task = new DownloadTask.Builder(selfMiniApp.getActualUrl(), new File(getManagerUpdatePath(), "manager_update.zip.downloading"))
                    /** 下载队列中最多同时连接两个 */
                    .setConnectionCount(2)
                    /** 下载 OKDownload 队列中优先级 */
                    .setPriority(10)
                    /** 是否需要在 UI 线程进行回调 */
                    .setAutoCallbackToUIThread(false)
                    /** 创建下载任务 */
                    .build();

            MiniApp finalSelfMiniApp = selfMiniApp;

            // Holds the listener's verdict; it stays false unless one of the handled end causes
            // sets it.
            final AtomicBoolean result = new AtomicBoolean(false);


            FileDownloadListener downloadListener = new FileDownloadListener() {
                @Override
                public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {
                    super.fetchProgress(task, blockIndex, increaseBytes);
                    // Progress callbacks double as heartbeats, which heartbeat throttles to one
                    // per 200 ms.
                    heartbeat();
                }

                @Override
                public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
                    heartbeat();

                    switch (cause) {
                        case FILE_BUSY:
                        case ERROR:
                        case SAME_TASK_BUSY:
                        case PRE_ALLOCATE_FAILED: {
                            Log.i(TAG, "下载manager小程序失败");

                            // A failed download empties the whole update directory, removing any
                            // partial or older package.
                            FileUtils.clearDir(new File(getManagerUpdatePath()));

                            if (finalSelfMiniApp.hasFlag("forceSpecialVersion")) {
                                // forceSpecialVersion, restart app

                                MyPlugin.i().onEvent("restartApp", "force special version of manager app download failed");
                                result.set(false);
                                return;
                            }

                            // un-forceSpecialVersion, ignore error
                            result.set(true);
                            break;
                        }
                        case COMPLETED: {
                            Log.i(TAG, "下载manager小程序成功");
                            // removed existing manager_update.zip if exists
                            FileUtils.delete(new File(getManagerUpdatePath(), "manager_update.zip"));

                            FileUtils.rename(task.getFile(), "manager_update.zip");

                            if (finalSelfMiniApp.hasFlag("forceSpecialVersion")) {
                                // forceSpecialVersion, restart app

                                MyPlugin.i().onEvent("restartApp", "force special version of manager app download success.");
                                result.set(false);
                                return;
                            }

                            // un-forceSpecialVersion
                            result.set(true);
                            break;
                        }
                    }
                }
            };

            // execute runs the download on the calling thread, so the listener has already set
            // result when it is read below.
            task.execute(downloadListener);

            return result.get();
        }

        return true;
    }

    /**
     * Runs on the executor thread from loadMiniAppsByUrl. The order matters: the manager update
     * comes first, then pruning against registered apps, then force-start apps loaded
     * synchronously, then the success callback and response caching, and only then the remaining
     * apps started asynchronously.
     */
    private void processLoadMiniApp(List<MiniApp> miniApps, String response, LoadMiniAppListCallback callback) {
        if (!processMgrSelf(miniApps)) {
            callback.onResult(STATE_ERROR, "manager plugin handle failed.");
            return;
        }

        Iterator<MiniApp> it = miniApps.iterator();
        while (it.hasNext()) {
            MiniApp miniApp = it.next();
            String appId = miniApp.getAppId();

            // checkMiniAppCompatible has three outcomes. True means the registered copy already
            // fits, so the remote entry is dropped. False cancels and unregisters the old copy so
            // the remote one loads in its place. Null leaves both, and the remote entry later
            // replaces the old one in the map.
            if (globalMiniAppMap.containsKey(appId)) {
                MiniApp preMiniApp = globalMiniAppMap.get(appId);
                if (preMiniApp != null) {
                    Boolean compatibleResult = preMiniApp.checkMiniAppCompatible(miniApp);
                    if (compatibleResult == null) {
                        // undecided, keep it in the list
                    } else if (compatibleResult) {
                        // remove it, no need to handle any more
                        it.remove();
                    } else {
                        preMiniApp.cancel();
                        globalMiniAppMap.remove(appId);
                    }
                }
            }
        }

        heartbeat();

        // Force-start apps are registered before they load. The first failure raises restartApp
        // and reports ERROR, which skips caching and every later app.
        List<MiniApp> list = findAllForceStartMiniApps(miniApps);
        if (!Collections.isEmpty(list)) {
            int len = list.size();

            for (int i = 0; i < len; i++) {
                MiniApp forceSyncAppMiniApp = list.get(i);

                globalMiniAppMap.put(forceSyncAppMiniApp.getAppId(), forceSyncAppMiniApp);

                heartbeat();

                boolean success = forceSyncAppMiniApp.startLoadSync();
                if (!success) {
                    MyPlugin.i().onEvent("restartApp", "forceSyncStart app  load failed.");
                    callback.onResult(STATE_ERROR, "forceSyncStart app load failed.");
                    return;
                }

                Log.i(TAG, forceSyncAppMiniApp.getAppId() + " load success");
            }
        }

        // the callback below changes state, so remember which load this was
        int currentState = state;

        MyPlugin.i().onEvent("success", "force sync start handle finished.");
        callback.onResult(STATE_READY, "force sync start handle finished.");

        // The response is cached under the URL it came from: preloadUrl for the first preload,
        // lastPreloadUrl for a forced sync. A failure earlier in this method never reaches this
        // point.
        if (currentState == STATE_RUNNING) {
            CacheUtils.cacheString(preloadUrl, response);
        } else if (currentState == STATE_FORCE_SYNCING) {
            CacheUtils.cacheString(lastPreloadUrl, response);
        }

        // Force-start apps are already loaded, so they are left out of the asynchronous pass.
        miniApps.removeAll(list);

        int size = miniApps.size();

        // Each remaining app is registered, replacing any undecided entry with the same id, and
        // started without waiting.
        for (int i = 0; i < size; i++) {
            MiniApp miniApp = miniApps.get(i);
            globalMiniAppMap.put(miniApp.getAppId(), miniApp);
            miniApp.startLoadAsync();
        }
    }

    /**
     * Builds a new list in the original order; the input list is left as it is.
     */
    private List<MiniApp> findAllForceStartMiniApps(List<MiniApp> miniApps) {
        int size = miniApps.size();
        List<MiniApp> list = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            MiniApp miniApp = miniApps.get(i);

            if (miniApp.hasFlag("forceSyncStart")) {
                list.add(miniApp);
            }
        }

        return list;
    }


    /**
     * 从url加载小程序, 以url的MD5作为临时id
     */
    private String loadPluginFromURL(String refId, String url, String loadFlags) {
        // The tracker is registered before the compatibility check, so the returned task id is
        // tracked even when an existing copy is reused and nothing new loads.
        String taskId = StringUtils.randomId();

        // The same URL always gives the same hash, so repeated loads of one URL meet the existing
        // entry below.
        String tmpAppId = StringUtils.calMD5(url);
        MiniApp miniApp = new MiniApp();
        miniApp.setContext(context);
        miniApp.attachRefId(refId);
        miniApp.setTmpAppId(tmpAppId);
        miniApp.setUrl(url);
        miniApp.setLoadFlags(loadFlags);

        MiniAppLoadTracker loadTracker = new MiniAppLoadTracker(miniApp, taskId);
        loadTrackerMap.put(taskId, loadTracker);

        // Only a definite answer acts: true returns early, false unregisters the old copy, and
        // null falls through to load again. This method does not add the new app to
        // globalMiniAppMap; onTmpMiniAppLoaded is what stores apps under a temporary id.
        if (globalMiniAppMap.containsKey(tmpAppId)) {
            MiniApp preMiniApp = globalMiniAppMap.get(tmpAppId);
            Boolean compatibleResult = preMiniApp.checkMiniAppCompatible(miniApp);
            if (compatibleResult != null && compatibleResult) {
                return taskId;
            } else if (compatibleResult != null && !compatibleResult) {
                // 不兼容, 移除旧的
                globalMiniAppMap.remove(tmpAppId);
            }
        }

        miniApp.startLoadAsync();

        return taskId;
    }

    /**
     * Same pattern as the URL variant but keyed by the given app id. The new app is registered
     * right after its load starts, overwriting an older entry whose compatibility was undecided.
     */
    public String loadPluginFromID(String refId, String appId, String url, String loadFlags) {
        String taskId = StringUtils.randomId();

        MiniApp miniApp = new MiniApp();
        miniApp.setContext(context);
        miniApp.setAppId(appId);
        miniApp.setUrl(url);
        miniApp.setLoadFlags(loadFlags);
        miniApp.attachRefId(refId);

        MiniAppLoadTracker loadTracker = new MiniAppLoadTracker(miniApp, taskId);
        loadTrackerMap.put(taskId, loadTracker);

        if (globalMiniAppMap.containsKey(appId)) {
            MiniApp preMiniApp = globalMiniAppMap.get(appId);
            Boolean compatibleResult = preMiniApp.checkMiniAppCompatible(miniApp);
            if (compatibleResult != null && compatibleResult) {
                return taskId;
            } else if (compatibleResult != null && !compatibleResult) {
                // 不兼容, 移除旧的
                globalMiniAppMap.remove(appId);
            }
        }

        miniApp.startLoadAsync();

        globalMiniAppMap.put(appId, miniApp);

        return taskId;
    }

    /**
     * Each app becomes an object with id, name, version, pathUrl and state. A JSON failure leaves
     * that object partly filled, but it is still added. The lock is needed because iterating a
     * synchronizedMap view is not synchronized by itself.
     */
    public String getPluginList() {
        Collection<MiniApp> miniApps = globalMiniAppMap.values();
        JSONArray list = new JSONArray();
        synchronized (globalMiniAppMap) {
            for (MiniApp m : miniApps) {
                JSONObject o = new JSONObject();
                try {
                    o.put("id", m.getAppId());
                    o.put("name", m.getName());
                    o.put("version", m.getVersion());
                    o.put("pathUrl", m.getWorkingDir());
                    o.put("state", m.getState().getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                list.put(o);
            }
        }

        return list.toString();
    }

    /**
     * Only apps in ERROR or SOFT_ERROR may be removed, and only while ready; an unknown id counts
     * as success. Removal only unregisters the entry; the app is not stopped and its files stay on
     * disk.
     */
    public String removePlugin(String refId, JSONObject argsObj) {
        if (state != STATE_READY) {
            return INVOKE_ERROR;
        }

        String id = argsObj.optString("pluginId");

        MiniApp miniApp = globalMiniAppMap.get(id);
        if (miniApp == null) {
            return INVOKE_SUCCESS;
        }

        MiniAppState miniAppState = miniApp.getState();

        if (miniAppState != MiniAppState.ERROR && miniAppState != MiniAppState.SOFT_ERROR) {
            return INVOKE_ERROR;
        }

        globalMiniAppMap.remove(id);


        return INVOKE_SUCCESS;
    }


    /**
     * Answers "not found" for an unknown id, otherwise the same state string that getPluginList
     * reports.
     */
    public String queryPluginState(String refId, JSONObject argsObj) {
        if (state != STATE_READY) {
            return INVOKE_ERROR;
        }

        String id = argsObj.optString("pluginId");
        MiniApp miniApp = globalMiniAppMap.get(id);
        if (miniApp == null) {
            return "not found";
        }
        return miniApp.getState().getValue();
    }

    /**
     * Like the other setters, does nothing once start has run.
     */
    private void setMiniAppPath(String miniappPath) {
        if (state != STATE_INITIAL) {
            // not in init state
            return;
        }

        this.miniappPath = miniappPath;
    }

    public String getMiniappPath() {
        return miniappPath;
    }

    /**
     * 删除已下载和解压的小程序文件, 下次启动时重新获取
     */
    public void clearMiniAppCache() {
        // Does nothing until config has set the path.
        if (!StringUtils.isAnyEmpty(miniappPath)) {
            FileUtils.clearDir(new File(miniappPath));
        }
    }

    /**
     * Public, but gated the same way as the private setters.
     */
    public void setPreloadUrl(String preloadUrl) {
        if (state != STATE_INITIAL) {
            // not in init state
            return;
        }

        this.preloadUrl = preloadUrl;
    }

    private void setManagerUpdatePath(String managerUpdatePath) {
        if (state != STATE_INITIAL) {
            // not in init state
            return;
        }

        this.managerUpdatePath = managerUpdatePath;

    }

    public String getManagerUpdatePath() {
        return managerUpdatePath;
    }

    public IPluginEnv getPluginEnv() {
        return innerPluginEnv;
    }

    /**
     * Re-fetches the app list from the given URL while ready and returns a new task id rather than
     * SUCCESS. useCacheIfApiError defaults to true when the key is absent. While FORCE_SYNCING,
     * every command that requires READY is refused, and processMgrSelf skips the manager update.
     */
    private String forceSyncPluginsFromURL(String refId, JSONObject argsJson) {
        if (state != STATE_READY) {
            return INVOKE_ERROR;
        }

        String taskId = StringUtils.randomId();

        String url = argsJson.optString("url");
        boolean useCacheIfApiError = argsJson.optBoolean("useCacheIfApiError", true);

        if (StringUtils.isAnyEmpty(url)) {
            return INVOKE_ERROR;
        }

        state = STATE_FORCE_SYNCING;

        // Remembered so processLoadMiniApp can cache this sync's response under its URL.
        lastPreloadUrl = url;

        loadMiniAppsByUrl(refId, taskId, url, useCacheIfApiError, new LoadMiniAppListCallback() {
            @Override
            public void onResult(int targetState, String msg) {
                // the apps loaded before stay in place after a failed sync, so the manager is
                // ready again either way
                state = STATE_READY;
            }
        });

        return taskId;
    }


    /**
     * Requires READY and a non-empty "url"; an absent "ctrlFlags" is passed on as an empty string
     * from optString.
     */
    private String loadPluginFromURL(String refId, String instanceId, JSONObject args) {
        if (state != STATE_READY) {
            return INVOKE_ERROR;
        }

        if (args == null) {
            return INVOKE_ERROR;
        }

        String url = args.optString("url");
        String loadFlags = args.optString("ctrlFlags");

        if (StringUtils.isAnyEmpty(url)) {
            return INVOKE_ERROR;
        }

        return loadPluginFromURL(refId, url, loadFlags);
    }

    /**
     * Requires both "id" and "url"; the flags key here is "loadFlags", not the "ctrlFlags" used
     * for URL loads.
     */
    private String loadPluginFromId(String refId, String instanceId, JSONObject args) {
        if (state != STATE_READY) {
            return INVOKE_ERROR;
        }

        if (args == null) {
            return INVOKE_ERROR;
        }

        String id = args.optString("id");
        String url = args.optString("url");
        String loadFlags = args.optString("loadFlags");

        if (StringUtils.isAnyEmpty(id, url)) {
            return INVOKE_ERROR;
        }

        return loadPluginFromID(refId, id, url, loadFlags);
    }

    /**
     * Both directories must be present. Each setter is ignored after start, yet SUCCESS is still
     * returned.
     */
    private String setConfig(JSONObject args) {
        if (args == null) {
            return INVOKE_ERROR;
        }

        String miniAppPath = args.optString("miniAppPath");
        String managerUpdateDir = args.optString("managerUpdateDir");

        if (StringUtils.isAnyEmpty(miniAppPath, managerUpdateDir)) {
            return INVOKE_ERROR;
        }
        setMiniAppPath(miniAppPath);
        setManagerUpdatePath(managerUpdateDir);
        return INVOKE_SUCCESS;
    }

    /**
     * An absent "preloadUrl" stores an empty string through optString, which start then handles as
     * having no preload URL.
     */
    private String preload(JSONObject args) {
        if (args == null) {
            return INVOKE_ERROR;
        }

        String preloadUrl = args.optString("preloadUrl");
        setPreloadUrl(preloadUrl);
        return INVOKE_SUCCESS;
    }

    /**
     * Tries the cheapest path first: an app already code-loaded or running is returned as it is,
     * then fastLoad is tried, then unzipAndLoad. Returns null when the id is unknown or both loads
     * fail.
     */
    public IPlugin findPluginAndLoad(String refPluginId) {

        MiniApp m = globalMiniAppMap.get(refPluginId);
        if (m == null) {
            return null;
        }

        MiniAppState appState = m.getState();

        if (appState == MiniAppState.CODELOADED || m.isRunning()) {
            return m.getPlugin();
        }

        if (m.fastLoad()) {
            return m.getPlugin();
        }

        if (m.unzipAndLoad()) {
            return m.getPlugin();
        }

        return null;
    }

    /**
     * A null callback still gets an id but is not stored, so a later registerAllEvents for that id
     * returns ERROR.
     */
    public String addRef(IPluginCallback ref) {
        String refId = StringUtils.randomId();
        if (ref == null) {
            return refId;
        }
        CallbackWrapper wrapper = new CallbackWrapper(refId, ref);
        synchronized (callbackWrapperMaps) {
            callbackWrapperMaps.put(refId, wrapper);
            return refId;
        }
    }

    public void releaseRef(String refId) {
        synchronized (callbackWrapperMaps) {
            callbackWrapperMaps.remove(refId);
        }
    }

    /**
     * Marks the caller's wrapper to receive all events; fails for an empty ref id or one that is
     * not registered.
     */
    private String handleRegisterAllEvents(String refId) {
        if (StringUtils.isAnyEmpty(refId)) {
            return INVOKE_ERROR;
        }
        synchronized (callbackWrapperMaps) {
            CallbackWrapper callback = callbackWrapperMaps.get(refId);
            if (callback != null) {
                callback.markCallbackAllEvent();
                return INVOKE_SUCCESS;
            }
        }

        return INVOKE_ERROR;
    }

    /**
     * Copies the wrappers under the lock and calls them outside it, so a callback that adds or
     * releases refs does not change the map during the loop.
     */
    public void onMiniAppEvent(Set<String> targetRefIds, String msg) {
        Collection<CallbackWrapper> wrappers;
        synchronized (callbackWrapperMaps) {
            wrappers = new ArrayList<>(callbackWrapperMaps.values());
        }
        for (CallbackWrapper callback : wrappers) {
            callback.call(targetRefIds, msg);
        }
    }

    /**
     * Receives the state the load should lead to and a log message; each caller decides how to
     * apply them.
     */
    private interface LoadMiniAppListCallback {
        void onResult(int targetState, String msg);
    }


    /**
     * The provider's result goes to a fresh single-thread executor, so handleMiniApps, including
     * any synchronous force-start loads and the manager download, runs off the provider's callback
     * thread. shutdown lets the submitted task finish and then ends the thread.
     */
    private void loadMiniAppsByUrl(String refId, String taskId, @NonNull String url, boolean useCacheIfApiError, LoadMiniAppListCallback callback) {
        MiniAppDataProvider.getPreloadMiniAppList(url, useCacheIfApiError, new MiniAppDataProvider.HttpCallback<List<MiniApp>>() {
            @Override
            public void onResult(int status, List<MiniApp> list, String response) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        handleMiniApps(refId, taskId, status, list, response, callback);
                    }
                });
                executor.shutdown();
            }
        });
    }

    /**
     * Status 0 is success; any other status reports ERROR, and an empty list reports READY without
     * touching the registry. Every app gets the manager's context and the caller's ref id before
     * it is tracked and loaded.
     */
    private void handleMiniApps(String refId, String taskId, int status, List<MiniApp> list, String response, LoadMiniAppListCallback callback) {
        if (status != 0) {
            MyPlugin.i().onEvent("failed", "preload api invoke failed. " + status);
            callback.onResult(STATE_ERROR, "api request error.");
            return;
        }

        if (list.size() == 0) {
            MyPlugin.i().onEvent("success", "preload miniapp size is 0.");
            callback.onResult(STATE_READY, "empty list.");
            return;
        }

        for (MiniApp m : list) {
            m.setContext(context);
            m.attachRefId(refId);
        }

        heartbeat();

        MiniAppLoadTracker loadTracker = new MiniAppLoadTracker(list, taskId);
        loadTrackerMap.put(taskId, loadTracker);

        processLoadMiniApp(list, response, callback);
    }


    /**
     * Registers the manager itself and, if present, the host app as entries already RUNNING, so
     * lookups and getPluginList include them; onPluginDestroy recognizes the manager entry by the
     * plugin set here.
     */
    public void initManager() {
        MiniApp selfMiniApp = new MiniApp();
        selfMiniApp.setContext(context);
        selfMiniApp.setAppId(MyPlugin.i().id());
        selfMiniApp.setName(MyPlugin.i().name());
        selfMiniApp.setVersion(MyPlugin.i().version());
        selfMiniApp.setPlugin(MyPlugin.i());
        selfMiniApp.setState(MiniAppState.RUNNING);
        globalMiniAppMap.put(selfMiniApp.getAppId(), selfMiniApp);


        IPlugin hostApp = innerPluginEnv.getPluginHostApp();
        if (hostApp != null) {
            MiniApp hostAppMiniApp = new MiniApp();
            hostAppMiniApp.setContext(context);
            hostAppMiniApp.setAppId(hostApp.id());
            hostAppMiniApp.setName(hostApp.name());
            hostAppMiniApp.setVersion(hostApp.version());
            hostAppMiniApp.setPlugin(hostApp);
            hostAppMiniApp.setState(MiniAppState.RUNNING);
            globalMiniAppMap.put(hostApp.id(), hostAppMiniApp);
        }
    }

    /**
     * Stores an app under its temporary id; an empty id or a null app is ignored.
     */
    public void onTmpMiniAppLoaded(String tmpMiniAppId, MiniApp miniApp) {
        if (StringUtils.isAnyEmpty(tmpMiniAppId) || miniApp == null) {
            return;
        }
        globalMiniAppMap.put(tmpMiniAppId, miniApp);
    }

    /**
     * Registers an app directly under its own id, replacing any entry with that id.
     */
    public void addMiniAppForDebug(MiniApp miniApp) {
        if (miniApp == null || StringUtils.isAnyEmpty(miniApp.getAppId())) {
            return;
        }
        globalMiniAppMap.put(miniApp.getAppId(), miniApp);
    }

    /**
     * Sends at most one heartbeat event per 200 ms of uptime. Example: after one fires at 1000 ms,
     * a call at 1150 is dropped, and a call at 1250 fires and becomes the new mark.
     */
    public void heartbeat() {
        long now = SystemClock.uptimeMillis();

        if (now - lastHeartbeatTimestamp < 200) {
            return;
        }
        lastHeartbeatTimestamp = now;

        MyPlugin.i().onEvent("heartbeat", "");
    }
}
