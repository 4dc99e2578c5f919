package com.britenia.sunday.plugin.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.MiniAppManager;
import com.britenia.sunday.plugin.MiniAppState;
import com.britenia.sunday.plugin.MyPlugin;
import com.britenia.sunday.plugin.helper.FileDownloadListener;
import com.britenia.sunday.plugin.helper.MiniAppEnvironment;
import com.britenia.sunday.plugin.helper.MiniAppLoadTracker;
import com.britenia.sunday.plugin.utils.FileUtils;
import com.britenia.sunday.plugin.utils.StringUtils;
import com.britenia.sunday.plugin.utils.Utils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MiniApp {
    private static final String TAG = "MiniAppEntity";
    /**
     * A version counts as failing too often only when its stored count is greater than this, so
     * the fourth recorded failure (count 4) triggers the wipe and block in fastLoad and the
     * rollback in loadPlugin; at count 3 loading proceeds.
     */
    private static final int MAX_FAILED_TIMES = 3;
    private String version = "";//插件版本号
    private MiniAppState state = MiniAppState.INITIAL;//当前插件状态
    /**
     * Returned by plugin.runInstance in start and cleared by stop after destroyInstance; stop
     * destroys an instance only when this is non-empty.
     */
    private String instanceId = "";//运行插件所需的id
    /**
     * Guarded by locking on the set itself; getRefIds hands out a copy so callers can iterate
     * without holding the lock. Adding the same id twice keeps one entry.
     */
    private Set<String> refIds = new HashSet<>();
    /**
     * Receives start, progress, failed and finished events. onLoadFailed and onLoadFinished drop
     * it after reporting, so later events are not delivered until attachTracker sets another;
     * cancel detaches it first.
     */
    private MiniAppLoadTracker loadTracker;
    /**
     * Reported only as remotePath in the finished event.
     */
    private String remotePath;
    /**
     * Last failure code, reported by onLoadFailed; it starts as ERROR_NONE and no step sets it
     * back after a failure.
     */
    private Error error = ErrorConst.ERROR_NONE;
    /**
     * Id of the queued async download, used by cancel to stop it through the OkDownload
     * dispatcher; the sync path does not set it, and cancel resets it to 0.
     */
    private int downloadId;

    public void attachRefId(String refId) {
        synchronized (refIds) {
            refIds.add(refId);
        }
    }

    public void detachRefId(String refId) {
        synchronized (refIds) {
            refIds.remove(refId);
        }
    }

    public Set<String> getRefIds() {
        synchronized (refIds) {
            return new HashSet<>(refIds);
        }
    }

    public void setRemotePath(String pathUrl) {
        this.remotePath = pathUrl;
    }

    public void attachTracker(MiniAppLoadTracker tracker) {
        this.loadTracker = tracker;
    }

    /**
     * Sets the state directly, bypassing the state checks the load steps make.
     */
    public void setState(MiniAppState state) {
        this.state = state;
    }

    /**
     * May be null when the package is known only by tmpAppId; the path getters fall back to
     * tmpAppId in that case, and tryParseMiniAppInfo fills it from app.json when empty.
     */
    private String appId;
    private String tmpAppId;
    private String url;
    /**
     * Free-form text searched case-insensitively by hasFlag, for flags such as run, forceSyncStart
     * and download.
     */
    private String loadFlags;
    private String rawData;
    /**
     * Prefix for download urls that start with a slash; see makeDownloadUrl.
     */
    private String currentDomain;

    private Context context;
    private String name;
    private IPlugin plugin;
    private Resources pluginResources;

    /**
     * Caches for getWorkingDir and getStorePath, derived once from appId (or tmpAppId) and
     * version; restoreOldVersion nulls both when it switches version so they are worked out again.
     */
    private String workingDir = null;
    private String storePath = null;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLoadFlags(String loadFlags) {
        this.loadFlags = loadFlags;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public IPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(IPlugin plugin) {
        this.plugin = plugin;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public MiniAppState getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Resources getPluginResources() {
        return pluginResources;
    }

    public void setPluginResources(Resources pluginResources) {
        this.pluginResources = pluginResources;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    /**
     * A null or empty domain is ignored, keeping the previous one.
     */
    public void setCurrentDomain(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return;
        }
        currentDomain = domain;
    }

    public Error getError() {
        return error;
    }

    /**
     * 加载带有 miniapp 的包
     */
    public synchronized boolean fastLoad() {
        // Already loaded: returns without touching the failure counters or the files.
        if (state == MiniAppState.CODELOADED) {
            return true;
        }
        Utils.time(appId + "#fastLoad");
        //验证某个小程序加载失败过多次，需要判断已经加载的次数和最后一次失败的次数，半个小时内不允许加载
        int loadFailedCount = getLoadFailedCount(version);
        long loadFailedTime = getLoadFailedTime();
        // Worked case: count 4 and the last failure 10 minutes ago give a deadline 20 minutes
        // ahead, so the extracted files are removed and false is returned; 31 minutes after the
        // failure the check passes. The failure time is stored per appId, not per version.
        if (loadFailedCount > MAX_FAILED_TIMES && (loadFailedTime + TimeUnit.MINUTES.toMillis(30)) > System.currentTimeMillis()) {
            FileUtils.clearDir(new File(getWorkingDir()));
            return false;
        }

        // Only a working dir that already holds android/plugin.apk is fast-loadable; without that
        // file the method falls through and returns false.
        if (FileUtils.exists(getPluginFile().getAbsolutePath())) {
            tryParseMiniAppInfo();
            // A package whose caps lack android has no code to load, so it counts as loaded once
            // app.json has been read.
            if (!isAndroidPlugin()) {
                state = MiniAppState.CODELOADED;
                Utils.timeEnd(appId + "#fastLoad");
                return true;
            }
            MiniAppManager.I.heartbeat();
            //fast load miniApp
            File pluginFile = getPluginFile();
            String pluginClassName = getPluginClassName();
            if (pluginFile.exists() && !TextUtils.isEmpty(pluginClassName)) {
                // On failure the state and the error field are left as they were and false is
                // returned.
                Error loadResult = loadPlugin(appId, pluginFile.getAbsolutePath(), pluginClassName);
                MiniAppManager.I.heartbeat();
                if (loadResult == ErrorConst.ERROR_NONE) {
                    state = MiniAppState.CODELOADED;
                    Utils.timeEnd(appId + "#fastLoad");
                    return true;
                }
            }
        }
        Utils.timeEnd(appId + "#fastLoad");
        return false;
    }

    /**
     * Gets the zip into the store path and blocks the calling thread until the download ends; the
     * outcome is read from state afterwards, DOWNLOADED meaning success. It works only from
     * INITIAL; in any other state it returns at once without changing anything.
     */
    private void downloadPackageSync() {
        if (state != MiniAppState.INITIAL) {
            return;
        }
        MiniAppManager.I.heartbeat();
        // A zip bundled in the host assets for this appId and version is copied instead of
        // downloading.
        if (tryGetPackageFromAssets()) {
            state = MiniAppState.DOWNLOADED;
            return;
        }

        final DownloadTask task = buildDownloadTask();
        state = MiniAppState.DOWNLOADING;
        onLoadProgress(0);
        // Lets only the first taskEnd callback act, so the latch and the state are handled once.
        final AtomicBoolean downloadingFlag = new AtomicBoolean(true);
        MiniAppManager.I.heartbeat();
        Utils.time("downloadPackageSync " + name);
        // DownloadTask.execute runs the download on the thread that calls it, so it runs on a new
        // thread while this one waits on the latch, which every taskEnd branch counts down.
        final CountDownLatch latch = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.execute(new FileDownloadListener() {
                    @Override
                    public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {
                        super.fetchProgress(task, blockIndex, increaseBytes);
                        BreakpointInfo info = StatusUtil.getCurrentInfo(task);

                        long totalLength = info.getTotalLength();
                        long totalOffset = info.getTotalOffset();
                        // Worked case: 3 MB of 12 MB fetched gives 0.25, which onLoadProgress
                        // turns into overall progress 0.2; a total length of 0 reads as complete.
                        double progress = totalLength == 0 ? 1.0 : (double) totalOffset / totalLength;
                        progress = Math.max(0, Math.min(1, progress));
                        onLoadProgress(progress);
                        MiniAppManager.I.heartbeat();
                    }

                    @Override
                    public void fetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength) {
                        super.fetchStart(task, blockIndex, contentLength);
                        MiniAppManager.I.heartbeat();
                    }

                    @Override
                    public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength) {
                        super.fetchEnd(task, blockIndex, contentLength);
                        MiniAppManager.I.heartbeat();
                    }

                    @Override
                    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
                        MiniAppManager.I.heartbeat();
                        if (downloadingFlag.compareAndSet(true, false)) {
                            switch (cause) {
                                case COMPLETED:
                                    File targetFile = new File(getStorePath());
                                    // The temp file is the store path plus .downloading, so
                                    // renaming it to the store file's name drops only that suffix.
                                    FileUtils.rename(task.getFile(), targetFile.getName());
                                    state = MiniAppState.DOWNLOADED;
                                    onLoadProgress(1.0);
                                    latch.countDown();
                                    break;
                                // The state stays DOWNLOADING, which startLoadSync treats as
                                // failure because it is not DOWNLOADED.
                                case CANCELED:
                                    Log.i(TAG, "DownloadTask is canceled.");
                                    latch.countDown();
                                    break;
                                case ERROR:
                                case FILE_BUSY:
                                case SAME_TASK_BUSY:
                                case PRE_ALLOCATE_FAILED:
                                    // Every error or busy cause becomes a soft error with
                                    // ERROR_DOWNLOAD, and the cause is logged.
                                    state = MiniAppState.SOFT_ERROR;
                                    error = ErrorConst.ERROR_DOWNLOAD;
                                    Log.e(TAG, cause.name());
                                    if (realCause != null) {
                                        Log.e(TAG, realCause.getMessage());
                                    }
                                    latch.countDown();
                                    break;
                            }
                        }
                    }
                });
            }
        }).start();
        try {
            // No timeout: the wait ends only through taskEnd or an interrupt; after an interrupt
            // it goes on and the caller reads the state as it stands.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Utils.timeEnd("downloadPackageSync " + name);

    }

    /**
     * Non-blocking counterpart: queues the download and reports through the listener, whose
     * callbacks run on download threads because callbacks to the UI thread are turned off; an
     * asset hit calls onSuccess on the caller's thread before returning.
     */
    private void downloadPackageAsync(final AsyncDownloadListener downloadListener) {
        // Any state other than INITIAL is reported as a failure with an IllegalStateException.
        if (state != MiniAppState.INITIAL) {
            if (downloadListener != null) {
                downloadListener.onFailed(this, new IllegalStateException("miniapp state error"));
            }
            return;
        }
        if (tryGetPackageFromAssets()) {
            state = MiniAppState.DOWNLOADED;
            downloadListener.onSuccess(this);
            return;
        }
        final DownloadTask task = buildDownloadTask();
        // Kept so cancel can stop this queued task.
        downloadId = task.getId();
        final AtomicBoolean downloadingFlag = new AtomicBoolean(true);
        Utils.time("downloadPackageAsync enqueue " + name);
        task.enqueue(new FileDownloadListener() {
            @Override
            public void taskStart(@NonNull DownloadTask task) {
                Utils.timeEnd("downloadPackageAsync enqueue " + name);
                Utils.time("downloadPackageAsync download " + name);
                super.taskStart(task);
                // The state stays INITIAL while the task waits in the queue and becomes
                // DOWNLOADING only when it starts.
                state = MiniAppState.DOWNLOADING;
                onLoadProgress(0);
            }

            @Override
            public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {
                super.fetchProgress(task, blockIndex, increaseBytes);
                BreakpointInfo info = StatusUtil.getCurrentInfo(task);

                long totalLength = info.getTotalLength();
                long totalOffset = info.getTotalOffset();
                double progress = totalLength == 0 ? 1.0 : (double) totalOffset / totalLength;
                progress = Math.max(0, Math.min(1, progress));
                onLoadProgress(progress);
            }

            @Override
            public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
                Utils.timeEnd("downloadPackageAsync download " + name);
                if (downloadingFlag.compareAndSet(true, false)) {
                    switch (cause) {
                        case COMPLETED:
                            File targetFile = new File(getStorePath());
                            // Any older file at the store path is removed first so the rename can
                            // take its name.
                            FileUtils.delete(targetFile);
                            FileUtils.rename(task.getFile(), targetFile.getName());
                            state = MiniAppState.DOWNLOADED;
                            if (downloadListener != null) {
                                // onSuccess runs before the final progress report, so that report
                                // reflects the state the listener leaves, and once the listener
                                // has sent a finished or failed event and dropped the tracker
                                // nothing is emitted.
                                downloadListener.onSuccess(MiniApp.this);
                            }
                            onLoadProgress(1.0);
                            break;
                        case CANCELED:
                            // A cancel calls neither listener method, so no failed or finished
                            // event follows from it.
                            Log.i(TAG, "DownloadTask is canceled.");
                            break;
                        case ERROR:
                        case FILE_BUSY:
                        case SAME_TASK_BUSY:
                        case PRE_ALLOCATE_FAILED:
                            state = MiniAppState.SOFT_ERROR;
                            error = ErrorConst.ERROR_DOWNLOAD;
                            if (realCause != null) {
                                Log.e(TAG, realCause.getMessage());
                            }
                            if (downloadListener != null) {
                                downloadListener.onFailed(MiniApp.this, realCause);
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Copies plugins/cache/<appId>/<version>.zip from the host's assets to the store path,
     * returning true only when the copy reports success; the copy's progress callback keeps the
     * manager heartbeat going.
     */
    private boolean tryGetPackageFromAssets() {
        Utils.time(appId + "#tryGetPackageFromAssets");
        InputStream input = tryGetCache();
        if (input != null) {
            String path = getStorePath();
            FileOutputStream output = null;
            try {
                FileUtils.delete(new File(path));
                output = new FileOutputStream(path);
                if (FileUtils.copy(input, output, new ValueCallback<Float>() {
                    @Override
                    public void onReceiveValue(Float value) {
                        MiniAppManager.I.heartbeat();
                    }
                })) {
                    MyPlugin.trace("miniapp asset package hit:" + name + ", version:" + version);
                    Utils.timeEnd(appId + "#tryGetPackageFromAssets");
                    return true;
                }
            } catch (FileNotFoundException e) {
                MyPlugin.error("miniapp asset package copy:" + name + ", version:" + version);
            } finally {
                FileUtils.closeQuietly(input);
                FileUtils.closeQuietly(output);
            }
        }
        Utils.timeEnd(appId + "#tryGetPackageFromAssets");
        return false;
    }

    /**
     * 构建下载任务
     */
    @NonNull
    private DownloadTask buildDownloadTask() {
        // The download goes to the .downloading temp path, and any leftover file there is removed
        // before the task is built.
        String path = getTempStorePath();
        FileUtils.delete(new File(path));
        String actualUrl = getActualUrl();
        Log.i(TAG, "actualUrl -> " + actualUrl);
        // Two connections, progress callbacks at most every 500 ms, and callbacks kept off the UI
        // thread so they run on download threads.
        return new DownloadTask.Builder(actualUrl, new File(path))
                .setConnectionCount(2)
                .setMinIntervalMillisCallbackProcess(500)//回调监听频率
                .setAutoCallbackToUIThread(false)
                .build();
    }

    /**
     * 解压并加载插件
     */
    public synchronized void loadPlugin() {
        // Three tries in order: the rollback check, loading the already extracted dir, then
        // extracting the zip again and loading once more; the outcome is left in state, CODELOADED
        // meaning success.
        Utils.time(appId + "#loadPlugin");

        //验证某个小程序加载失败过多次，则需要清空插件，尝试修复小程序
        if (getLoadFailedCount(version) > MAX_FAILED_TIMES) {
            FileUtils.clearDir(new File(getWorkingDir()));
            //重置 version 为最后一次加载成功的 version
            boolean restored = restoreOldVersion();
            if (!restored) {
                Log.w(TAG, String.format("[ATTENTION] miniapp (%s@%s) rollback failed, please fix it soon.", appId, version));
                Utils.timeEnd(appId + "#loadPlugin");
                return;
            }
        }


        // After a rollback this is the old version's directory, since restoreOldVersion cleared
        // the cached path.
        String workingDir = getWorkingDir();
        if (FileUtils.exists(workingDir)) {
            tryParseMiniAppInfo();
            if (!isAndroidPlugin()) {
                state = MiniAppState.CODELOADED;
                Utils.timeEnd(appId + "#loadPlugin");
                return;
            }
            File pluginFile = getPluginFile();
            String pluginClassName = getPluginClassName();
            if (pluginFile.exists() && !TextUtils.isEmpty(pluginClassName)) {
                Error loadResult = loadPlugin(appId, pluginFile.getAbsolutePath(), pluginClassName);
                if (loadResult == ErrorConst.ERROR_NONE) {
                    state = MiniAppState.CODELOADED;
                    Utils.timeEnd(appId + "#loadPlugin");
                    return;
                }
            }
            // The extracted copy could not be loaded, so it is wiped and rebuilt from the zip
            // below.
            FileUtils.clearDir(new File(getWorkingDir()));
        }

        // onLoadProgress ignores its argument outside DOWNLOADING, so this reports 0.9 for UNZIP
        // and the next call 0.95 for LOADING.
        state = MiniAppState.UNZIP;
        onLoadProgress(1);
        // Extracts from getStorePath, which after a rollback points at the old version's zip.
        Error unzipResult = unzipForResult();
        if (unzipResult != ErrorConst.ERROR_NONE) {
            error = unzipResult;
            state = MiniAppState.SOFT_ERROR;
            Utils.timeEnd(appId + "#loadPlugin");
            return;
        }

        state = MiniAppState.LOADING;
        onLoadProgress(1);
        workingDir = getWorkingDir();
        if (FileUtils.exists(workingDir)) {
            tryParseMiniAppInfo();
            if (!isAndroidPlugin()) {
                state = MiniAppState.CODELOADED;
                Utils.timeEnd(appId + "#loadPlugin");
                return;
            }
            File pluginFile = getPluginFile();
            String pluginClassName = getPluginClassName();
            if (pluginFile.exists() && !TextUtils.isEmpty(pluginClassName)) {
                Error loadResult = loadPlugin(appId, pluginFile.getAbsolutePath(), pluginClassName);
                if (loadResult == ErrorConst.ERROR_NONE) {
                    state = MiniAppState.CODELOADED;
                    Utils.timeEnd(appId + "#loadPlugin");
                    return;
                } else {
                    // When the apk is missing or pluginClass is empty the state stays LOADING and
                    // error is untouched; either way the code below clears the dir and counts a
                    // failure.
                    state = MiniAppState.SOFT_ERROR;
                    error = loadResult;
                }
            }
        }
        FileUtils.clearDir(new File(getWorkingDir()));
        // Counts against the current version, which is the rolled-back one if restoreOldVersion
        // ran, and stamps the per-appId failure time.
        incLoadFailedCount(version);
        Utils.timeEnd(appId + "#loadPlugin");
    }

    /**
     * 将插件解压到仓库中
     */
    public synchronized Error unzipForResult() {
        // A missing zip returns ERROR_UNZIP_FILE_IO_EXCEPTION without touching state; any
        // extraction error is stored in the error field while the return value is ERROR_UNZIP, so
        // a bad app.json leaves error as ERROR_APP_JSON until a caller overwrites it with the
        // returned code.
        Utils.time(appId + "#unzipForResult");
        MiniAppManager.I.heartbeat();
        String path = getStorePath();
        if (!FileUtils.exists(path)) {
            Utils.timeEnd(appId + "#unzipForResult");
            return ErrorConst.ERROR_UNZIP_FILE_IO_EXCEPTION;
        }
        Error unzipResult = unzipMiniApp(new File(path), getWorkingDir());
        if (unzipResult != ErrorConst.ERROR_NONE) {
            error = unzipResult;
            state = MiniAppState.SOFT_ERROR;
            Log.w(TAG, String.format("miniapp %s@%s unzip failed.", appId, version));
            Utils.timeEnd(appId + "#unzipForResult");
            return ErrorConst.ERROR_UNZIP;
        }

        Utils.timeEnd(appId + "#unzipForResult");
        return ErrorConst.ERROR_NONE;
    }

    /***
     * 启动插件
     */
    public synchronized void start() {
        // Only CODELOADED can start; a package without android caps also returns here and stays
        // CODELOADED, so callers that need it running see isRunning as false.
        if (state != MiniAppState.CODELOADED) {
            return;
        }
        if (!isAndroidPlugin()) {
            return;
        }
        try {
            // Success records this version as the last one that ran and resets its failure count;
            // any Throwable counts a failure and moves to ERROR.
            instanceId = plugin.runInstance(rawData, "", null, "");
            setLastSuccessVersion(version);
            state = MiniAppState.RUNNING;
        } catch (Throwable e) {
            Log.e(TAG, "" + e.getMessage());
            incLoadFailedCount(version);
            error = ErrorConst.ERROR_PLUGIN_RUNNING;
            state = MiniAppState.ERROR;
        }
    }

    /***
     * 小程序停止
     */
    public void stop() {
        // Repeat calls do nothing. The instance is destroyed only while RUNNING with a non-empty
        // id, the plugin's destroy hook runs when it was loaded or running, and every other state
        // also ends as STOPPED.
        if (state == MiniAppState.STOPPED) {
            return;
        }
        //销毁实例
        if (state == MiniAppState.RUNNING && plugin != null && !StringUtils.isAnyEmpty(instanceId)) {
            plugin.destroyInstance(instanceId);
            instanceId = "";
        }
        //销毁插件
        if ((state == MiniAppState.RUNNING || state == MiniAppState.CODELOADED) && plugin != null) {
            plugin.onPluginDestroy();
        }
        state = MiniAppState.STOPPED;
    }

    /***
     * 获取当前插件的存储路径
     */
    public String getStorePath() {
        // Cached after the first call; the path depends on version, so version must be set before
        // the first call.
        if (!StringUtils.isAnyEmpty(storePath)) {
            return storePath;
        }
        String miniappPath = MiniAppManager.I.getMiniappPath();
        File file = new File(miniappPath);
        storePath = MiniAppEnvironment.getMiniAppStorePath(file, appId == null ? tmpAppId : appId, version);
        return storePath;
    }

    /**
     * The store path with .downloading appended, used while a download is in progress.
     */
    private String getTempStorePath() {
        return getStorePath() + ".downloading";
    }

    /***
     * 获取当前插件的代码路径
     */
    public String getWorkingDir() {
        if (!StringUtils.isAnyEmpty(workingDir)) {
            return workingDir;
        }
        String miniAppPath = MiniAppManager.I.getMiniappPath();
        // Returns null without caching, so a call made after the manager is configured works the
        // path out.
        if (miniAppPath == null) {
            // not configured yet, as for the manager and the host app listed before config
            return null;
        }
        File file = new File(miniAppPath);
        workingDir = MiniAppEnvironment.getMiniAppDecompressPath(file, appId == null ? tmpAppId : appId, version);
        return workingDir;
    }

    private Error loadPlugin(String appId, String apkPath, String pluginClassName) {
        // Optimized dex goes in a private dir per appId and version; native libraries are looked
        // up in a libs dir beside it, and the host's class loader is the parent.
        File cacheDir = context.getDir("dex_" + appId + "_" + version, Context.MODE_PRIVATE);
        DexClassLoader classLoader = new DexClassLoader(apkPath, cacheDir.getAbsolutePath(),
                new File(cacheDir.getParentFile(), "libs").getAbsolutePath(),
                context.getClassLoader());

        final Resources pluginResources;
        try {
            // Resources for the apk are built through reflection on AssetManager.addAssetPath and
            // share the host's display metrics and configuration; a failure here returns before
            // any class is loaded.
            AssetManager assetManager = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assetManager, apkPath);
            pluginResources = new Resources(assetManager,
                    context.getResources().getDisplayMetrics(),
                    context.getResources().getConfiguration()
            );
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorConst.ERROR_LOAD_PLUGIN_RESOURCE;
        }

        try {
            Class<?> clazz = classLoader.loadClass(pluginClassName);
            // newInstance needs an accessible no-argument constructor; its failures map to the
            // catch clauses below.
            Object target = clazz.newInstance();
            if (target instanceof IPlugin) {
                IPlugin plugin = (IPlugin) target;
                // The fields are assigned only after onPluginClassLoad returns; if it throws, the
                // general catch returns ERROR_LOAD_PLUGIN_UNKNOWN and the previous plugin and
                // resources stay in place.
                plugin.onPluginClassLoad(appId, MiniAppManager.I.getPluginEnv());
                this.pluginResources = pluginResources;
                this.plugin = plugin;
            } else {
                return ErrorConst.ERROR_LOAD_PLUGIN_UNSUPPORTED;
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return ErrorConst.ERROR_LOAD_PLUGIN_CLASS_NOT_FOUND;
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage());
            return ErrorConst.ERROR_LOAD_PLUGIN_CLASS_ACCESS;
        } catch (InstantiationException e) {
            Log.e(TAG, e.getMessage());
            return ErrorConst.ERROR_LOAD_PLUGIN_CLASS_INSTANT;
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return ErrorConst.ERROR_LOAD_PLUGIN_UNKNOWN;
        }

        return ErrorConst.ERROR_NONE;
    }

    /***
     * 获取当前插件的apk地址
     */
    private File getPluginFile() {
        // Resolves to <workingDir>/android/plugin.apk.
        String extractPath = getWorkingDir();
        return new File(extractPath, "/android/plugin.apk");
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    private String pluginClassName;
    private String appCaps;

    /**
     * Reads app.json from the working dir. appId and version are taken from it only when empty, so
     * values set by the caller win, while name, pluginClass and caps are overwritten on every
     * call, optString giving an empty string for missing keys. A missing file returns
     * ERROR_UNKNOWN_MINIAPP with all fields unchanged; the load paths ignore the return value.
     */
    public Error tryParseMiniAppInfo() {
        String extractPath = getWorkingDir();
        File file = new File(extractPath, "app.json");
        if (file.exists()) {
            String json = FileUtils.readFileAsText(file);
            JSONObject info;
            try {
                info = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return ErrorConst.ERROR_APP_JSON;
            }
            if (StringUtils.isAnyEmpty(appId)) {
                appId = info.optString("appId");
            }
            if (StringUtils.isAnyEmpty(version)) {
                version = info.optString("version");
            }
            name = info.optString("name");
            pluginClassName = info.optString("pluginClass");
            appCaps = info.optString("caps");
            return ErrorConst.ERROR_NONE;
        }
        return ErrorConst.ERROR_UNKNOWN_MINIAPP;
    }

    /***
     * 判断当前插件是否属于安卓插件
     */
    public boolean isAndroidPlugin() {
        // Caps are kept after the first successful read; while empty, each call reads app.json
        // again. The match is a case-insensitive substring, so caps "web,Android" count as
        // Android.
        if (!TextUtils.isEmpty(appCaps)) {
            return appCaps.toLowerCase().contains("android");
        }
        tryParseMiniAppInfo();
        return appCaps != null && appCaps.toLowerCase().contains("android");
    }

    /***
     * 判断当前代理是否可以运行实例
     */
    public boolean canStart() {
        return state == MiniAppState.CODELOADED;
    }

    public void setTmpAppId(String appId) {
        tmpAppId = appId;
    }

    /**
     * Reads the SharedPreferences file named after the appId; null when no version has run yet or
     * after clearSuccessVersion.
     */
    public String getMiniAppLastSuccessVersion(String appId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(appId, Context.MODE_PRIVATE);
        return sharedPreferences.getString("LastSuccessVersion", null);
    }

    public String getActualUrl() {
        return makeDownloadUrl(url);
    }

    /**
     * Switches version to the last one that ran, provided appId and that record exist and the old
     * version's extracted dir is present and not empty; otherwise returns false with version
     * unchanged.
     */
    private boolean restoreOldVersion() {
        if (StringUtils.isAnyEmpty(appId)) {
            Log.w(TAG, "RESTORE --> appId is empty");
            return false;
        }
        String successVersion = getMiniAppLastSuccessVersion(appId);
        if (StringUtils.isAnyEmpty(successVersion)) {
            Log.w(TAG, String.format("RESTORE --> %s last successVersion is empty.", appId));
            return false;
        }

        String miniAppPath = MiniAppManager.I.getMiniappPath();
        String decompressPath = MiniAppEnvironment.getMiniAppDecompressPath(new File(miniAppPath), appId, successVersion);
        File decompressDirFile = new File(decompressPath);
        if (decompressDirFile.exists()) {
            String[] list = decompressDirFile.list();
            if (list == null || list.length <= 0) {
                return false;
            }
        } else {
            //如果加载成功的版本文件夹不在，那么删除加载成功的version记录
            clearSuccessVersion(appId);
            Log.w(TAG, String.format("RESTORE --> old version %s@%s is cleaned ", appId, successVersion));
            return false;
        }
        setVersion(successVersion);
        // the paths were worked out for the failed version
        workingDir = null;
        storePath = null;
        Log.i(TAG, String.format("RESTORE --> %s change old version: %s.", appId, successVersion));
        return true;
    }

    /**
     * Absolute http or https urls pass through; a url starting with a slash gets currentDomain
     * prepended, so domain D and /p/a.zip give D/p/a.zip; any other form is logged and returned
     * unchanged, and an empty url is returned as is.
     */
    private String makeDownloadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        } else if (url.startsWith("/")) {
            return currentDomain + url;
        } else {
            Log.e(TAG, "不支持的地址格式");
            return url;
        }
    }


    /**
     * Opens plugins/cache/<appId>/<version>.zip from the host app's assets; a missing asset raises
     * IOException, which is logged and gives null.
     */
    private InputStream tryGetCache() {
        IPluginEnv env = MyPlugin.i().getPluginEnvObj();
        Context mainContext = env.getHostContext();
        Resources res = mainContext.getResources();
        if (res == null) {
            return null;
        }
        AssetManager assets = res.getAssets();
        if (assets == null) {
            return null;
        }
        String path = String.format("plugins/cache/%s/%s.zip", appId, version);
        try {
            return assets.open(path);
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
        }
        return null;
    }

    // 某个小程序加载失败的次数
    private void incLoadFailedCount(String version) {
        // Worked case: a stored count of 3 becomes 4, which exceeds MAX_FAILED_TIMES; the failure
        // time is refreshed on every call, even when the count cannot be stored.
        int count = getLoadFailedCount(version);
        setLoadFailedCount(version, count + 1);
        setLoadFailedTime();
    }

    private long getLoadFailedTime() {
        SharedPreferences miniappLoadInfo = context.getSharedPreferences(appId, Context.MODE_PRIVATE);
        return miniappLoadInfo.getLong("LoadFailedTime", 0L);
    }

    private void setLoadFailedTime() {
        SharedPreferences miniappLoadInfo = context.getSharedPreferences(appId, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = miniappLoadInfo.edit();
        edit.putLong("LoadFailedTime", System.currentTimeMillis());
        // commit writes synchronously, so the time is stored before this returns.
        edit.commit();
    }

    private int getLoadFailedCount(String version) {
        SharedPreferences miniappLoadInfo = context.getSharedPreferences(appId, Context.MODE_PRIVATE);
        // Counts are kept per version under LoadFailedCount@<version> in the file named after the
        // appId; an absent key means 0.
        return miniappLoadInfo.getInt("LoadFailedCount@" + version, 0);
    }

    private void setLoadFailedCount(String version, int count) {
        // Nothing is stored when appId or version is empty.
        if (StringUtils.isAnyEmpty(appId, version)) {
            return;
        }
        SharedPreferences miniappLoadInfo = context.getSharedPreferences(appId, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = miniappLoadInfo.edit();
        edit.putInt("LoadFailedCount@" + version, count);
        edit.commit();
    }

    /**
     * Called from start after runInstance succeeds.
     */
    private void setLastSuccessVersion(String version) {
        //更新该小程序的加载失败次数为0，所以下次启动该小程序时，加载失败次数少，可以加载
        setLoadFailedCount(version, 0);
        //更新该小程序加载成功的信息
        setMiniAppLoadSuccessInfo(this);
    }

    /**
     * 某个小程序加载成功(最后的id和version)
     */
    private void setMiniAppLoadSuccessInfo(MiniApp miniAppEntity) {
        // Records the given app's version as LastSuccessVersion in the file named after its id; a
        // null app, or an empty id or version, stores nothing.
        if (miniAppEntity == null) {
            return;
        }
        String id = miniAppEntity.getAppId();
        String version = miniAppEntity.getVersion();
        if (StringUtils.isAnyEmpty(id, version)) {
            return;
        }
        SharedPreferences miniappLoadInfo = context.getSharedPreferences(id, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = miniappLoadInfo.edit();
        edit.putString("LastSuccessVersion", version);
        edit.commit();
    }

    /**
     * Removes the LastSuccessVersion record; an empty appId does nothing.
     */
    private void clearSuccessVersion(String appId) {
        if (StringUtils.isAnyEmpty(appId)) {
            return;
        }
        SharedPreferences miniappLoadInfo = context.getSharedPreferences(appId, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = miniappLoadInfo.edit();
        edit.remove("LastSuccessVersion");
        edit.commit();
    }

    /**
     * Extracts into dirPath, then requires a top-level app.json that parses as a JSON object; the
     * parsed value is discarded. FileNotFoundException and other IOExceptions map to their own
     * codes.
     */
    private Error unzipMiniApp(File file, String dirPath) {
        try {
            FileUtils.unzip(file, new File(dirPath));
            //注：解压好之后，需要校验是否存在app.json文件，并尝试解析该json文件
            File appJsonFile = new File(dirPath, "app.json");
            if (!appJsonFile.exists()) {
                return ErrorConst.ERROR_UNKNOWN_MINIAPP;
            }
            String appJson = FileUtils.readFileAsText(appJsonFile);
            try {
                new JSONObject(appJson);
            } catch (JSONException e) {
                e.printStackTrace();
                return ErrorConst.ERROR_APP_JSON;
            }
            return ErrorConst.ERROR_NONE;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return ErrorConst.ERROR_UNZIP_FILE_NOT_FOUND;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return ErrorConst.ERROR_UNZIP_FILE_IO_EXCEPTION;
        }
    }

    /**
     * Substring match ignoring case, so loadFlags "Download,Run" has both download and run, and a
     * flag such as load would also match download.
     */
    public boolean hasFlag(String flag) {
        return loadFlags != null && flag != null && loadFlags.toLowerCase().contains(flag.toLowerCase());
    }

    /**
     * Extracts the stored zip over the working dir again and then runs fastLoad, which can still
     * refuse during the 30-minute block; an app already loaded returns true at once.
     */
    public synchronized boolean unzipAndLoad() {
        if (state == MiniAppState.CODELOADED) {
            return true;
        }
        Error unzipResult = unzipForResult();
        if (unzipResult != ErrorConst.ERROR_NONE) {
            return false;
        }
        return fastLoad();
    }

    public String getRawData() {
        return rawData;
    }

    public String getLoadFlags() {
        return loadFlags;
    }

    /**
     * Without a tracker nothing is built or sent.
     */
    private void onLoadStart() {
        if (loadTracker == null) return;
        JSONObject obj = new JSONObject();
        try {
            obj.put("appId", getAppId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadTracker.onMiniAppEvent(this, MiniAppLoadTracker.EVENT_PLUGIN_LOAD_START, obj);
    }

    /**
     * Maps state to overall progress: a download fills 0 to 0.8 (per 0.5 gives 0.4 with
     * downloadProgress 0.5), DOWNLOADED is 0.8, UNZIP 0.9, LOADING 0.95, CODELOADED and RUNNING 1.
     * The argument is used only while DOWNLOADING, and other states send nothing.
     */
    private void onLoadProgress(double per) {
        double downloadProgress = 0;
        double progress = 0;
        String stateStr;
        if (state == MiniAppState.DOWNLOADING) {
            downloadProgress = per;
            progress = per * 0.8;
            stateStr = "downloading";
        } else if (state == MiniAppState.DOWNLOADED) {
            downloadProgress = 1;
            progress = 0.8;
            stateStr = "downloaded";
        } else if (state == MiniAppState.UNZIP) {
            downloadProgress = 1;
            progress = 0.9;
            stateStr = "unzip";
        } else if (state == MiniAppState.LOADING) {
            downloadProgress = 0.95;
            progress = 0.95;
            stateStr = "loading";
        } else if (state == MiniAppState.CODELOADED || state == MiniAppState.RUNNING) {
            downloadProgress = 1;
            progress = 1;
            stateStr = state.getValue();
        } else {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("appId", getAppId());
            obj.put("downloadProgress", downloadProgress);
            obj.put("progress", progress);
            obj.put("state", stateStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (loadTracker != null) {
            loadTracker.onMiniAppEvent(this, MiniAppLoadTracker.EVENT_PLUGIN_LOAD_PROGRESS, obj);
        }
    }

    /**
     * Sends the error code and message, then drops the tracker.
     */
    private void onLoadFailed() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("appId", getAppId());
            if (error != null) {
                obj.put("errCode", error.getCode());
                obj.put("errMsg", error.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (loadTracker != null) {
            loadTracker.onMiniAppEvent(this, MiniAppLoadTracker.EVENT_PLUGIN_LOAD_FAILED, obj);
            loadTracker = null;
        }
    }

    public void onLoadFinished() {
        // A package loaded under a temporary id is handed to the manager under its real appId, and
        // tmpAppId is cleared so the hand-off happens once.
        if (!StringUtils.isAnyEmpty(tmpAppId)) {
            MiniAppManager.I.onTmpMiniAppLoaded(getAppId(), this);
            tmpAppId = null;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("appId", getAppId());
            // localPath is null when the manager has no miniapp path.
            obj.put("localPath", getWorkingDir());
            obj.put("remotePath", remotePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (loadTracker != null) {
            loadTracker.onMiniAppEvent(this, MiniAppLoadTracker.EVENT_PLUGIN_LOAD_FINISHED, obj);
            loadTracker = null;
        }
    }

    public boolean needRun() {
        // Either flag asks for an instance to be started after loading.
        return hasFlag("run") || hasFlag("forceSyncStart");
    }

    public boolean isRunning() {
        return state == MiniAppState.RUNNING;
    }

    /**
     * Blocking load: fastLoad, else download, unzip and loadPlugin, then start when needRun. Each
     * path ends with one call to onLoadFailed or onLoadFinished, and the result is true only when
     * the app ends CODELOADED, or RUNNING if it must run.
     */
    public synchronized boolean startLoadSync() {
        MiniAppManager.I.heartbeat();
        onLoadStart();
        if (fastLoad()) {
            Log.i(TAG, "fast load success");
            if (needRun()) {
                MiniAppManager.I.heartbeat();
                start();
                MiniAppManager.I.heartbeat();
                if (isRunning()) {
                    onLoadFinished();
                    return true;
                }
            } else {
                onLoadFinished();
                return true;
            }
        }
        // Worked case: if fastLoad succeeded but start failed, state is ERROR (or CODELOADED for a
        // package without android caps), so the download step returns at once and the state check
        // below reports failure.
        downloadPackageSync();
        // Anything but DOWNLOADED here: a cancel, a download error, an interrupt, or a state that
        // was not INITIAL.
        if (state != MiniAppState.DOWNLOADED) {
            onLoadFailed();
            return false;
        }
        MiniAppManager.I.heartbeat();
        Error unzipResult = unzipForResult();
        MiniAppManager.I.heartbeat();
        if (unzipResult != ErrorConst.ERROR_NONE) {
            // Replaces the detailed code stored by unzipForResult with the code it returned,
            // ERROR_UNZIP or ERROR_UNZIP_FILE_IO_EXCEPTION.
            error = unzipResult;
            onLoadFailed();
            return false;
        }
        MiniAppManager.I.heartbeat();
        // loadPlugin extracts again if the fresh files cannot be loaded, and leaves the state
        // CODELOADED only on success.
        loadPlugin();
        MiniAppManager.I.heartbeat();
        if (state != MiniAppState.CODELOADED) {
            onLoadFailed();
            return false;
        }
        if (needRun()) {
            MiniAppManager.I.heartbeat();
            start();
            MiniAppManager.I.heartbeat();
            if (isRunning()) {
                onLoadFinished();
                return true;
            }
            onLoadFailed();
            return false;
        } else {
            onLoadFinished();
            return true;
        }
    }

    /**
     * Non-blocking load. With the download flag it only fetches the zip: an existing store file
     * finishes at once and fastLoad is skipped. Otherwise a successful fastLoad finishes here, and
     * every other case goes to downloadPackageAsync, which reports failure at once unless state is
     * INITIAL.
     */
    public synchronized void startLoadAsync() {
        onLoadStart();
        if (hasFlag("download")) {
            String path = getStorePath();
            if (FileUtils.exists(path)) {
                onLoadFinished();
                return;
            }
        } else if (fastLoad()) {
            Log.i(TAG, "fast load success");
            if (needRun()) {
                start();
                if (isRunning()) {
                    onLoadFinished();
                    return;
                }
            } else {
                onLoadFinished();
                return;
            }
        }

        downloadPackageAsync(new AsyncDownloadListener() {
            @Override
            public void onSuccess(MiniApp miniApp) {
                // In download-only mode the zip in the store path is the result; nothing is
                // unzipped or loaded.
                if (hasFlag("download")) {
                    onLoadFinished();
                } else {
                    // CANCELLED, set by cancel, stops the load here before any unzip.
                    if (cancelled()) {
                        return;
                    }
                    // Java locks are reentrant, so the asset-hit case, which calls back while
                    // startLoadAsync still holds this object's lock, can enter these synchronized
                    // methods.
                    Error unzipResult = unzipForResult();
                    if (unzipResult != ErrorConst.ERROR_NONE) {
                        error = unzipResult;
                        onLoadFailed();
                    } else {
                        loadPlugin();
                        if (state != MiniAppState.CODELOADED) {
                            onLoadFailed();
                            return;
                        }
                        if (needRun()) {
                            start();
                            if (isRunning()) {
                                onLoadFinished();
                                return;
                            }
                            onLoadFailed();
                        } else {
                            onLoadFinished();
                        }
                    }
                }
            }

            @Override
            public void onFailed(MiniApp miniApp, @Nullable Exception e) {
                onLoadFailed();
            }
        });
    }

    /**
     * Decides whether this known app can serve the load request in newApp: null when newApp names
     * a different non-empty appId, true when this app is RUNNING or is loaded and reaches the
     * needed state, false after cancelling it. An empty id in newApp counts as a match.
     */
    public Boolean checkMiniAppCompatible(MiniApp newApp) {
        String newId = newApp.getAppId();
        if (!TextUtils.isEmpty(newId) && !newId.equals(appId)) {
            return null;
        }
        if (state == MiniAppState.RUNNING) {
            // Already running: only the new tracker is adopted; newApp's flags and raw data are
            // not applied.
            attachTracker(newApp.loadTracker);
            onLoadFinished();
            return true;
        }

        if (state == MiniAppState.CODELOADED) {
            // Loaded but not running: the new request's flags, raw data and tracker replace the
            // current ones before deciding whether to start.
            setLoadFlags(newApp.getLoadFlags());
            setRawData(newApp.getRawData());
            attachTracker(newApp.loadTracker);

            if (needRun()) {
                start();
                if (isRunning()) {
                    onLoadFinished();
                    return true;
                }
                cancel();
                return false;
            }
            onLoadFinished();
            return true;
        }
        // Any other state, including a load still under way or a failure, cancels this app and
        // returns false.
        cancel();
        return false;
    }

    public void cancel() {
        // The tracker is detached first so stop and any later download callback send no events;
        // the STOPPED state set by stop is then replaced by CANCELLED, which the async success
        // path checks. With no queued async download, downloadId is 0 and that id is passed to the
        // dispatcher.
        attachTracker(null);
        stop();
        state = MiniAppState.CANCELLED;
        OkDownload.with().downloadDispatcher().cancel(downloadId);
        downloadId = 0;
    }

    private boolean cancelled() {
        return state == MiniAppState.CANCELLED;
    }

    /**
     * onSuccess may arrive on the caller's thread (asset hit) or on a download thread; onFailed's
     * exception is null when the download ended without a recorded cause.
     */
    public interface AsyncDownloadListener {
        void onSuccess(final MiniApp miniApp);

        void onFailed(final MiniApp miniApp, @Nullable Exception e);
    }

}
