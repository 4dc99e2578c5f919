/*
 * Acts as the host-facing plugin manager: the host constructs it, then calls onPluginClassLoad
 * with its environment, which is stored in a static field and used to set up caching, the
 * MiniAppManager singleton and the OkDownload engine. After that, most calls are passed straight
 * to MiniAppManager.I, while trace, error and onEvent forward to the stored environment and do
 * nothing until it has been set. A main-looper Handler lets other code post delayed work to the UI
 * thread.
 */
package com.britenia.sunday.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher;
import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.entity.MiniApp;
import com.britenia.sunday.plugin.utils.CacheUtils;

public class MyPlugin implements IManager {
    public final static String TAG = "MyPlugin@Manager";
    /**
     * Set by the constructor, so i() returns the most recently constructed instance, or null
     * before any has been built.
     */
    private static MyPlugin plugin = null;
    private static String Version = "1.1.5";
    private static IPluginEnv pluginEnvObj;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public MyPlugin() {
        plugin = this;
    }

    public static MyPlugin i() {
        return plugin;
    }

    public static void trace(String message) {
        // Before onPluginClassLoad stores the environment, trace output is silently dropped; null
        // messages are also dropped.
        if (pluginEnvObj != null && message != null) {
            pluginEnvObj.trace(message);
        }

    }

    public static void error(String message) {
        if (pluginEnvObj != null && message != null) {
            pluginEnvObj.error(message);
        }

    }

    @Override
    public void onPluginClassLoad(String pluginName, IPluginEnv pluginEnv) {
        trace("mgr onPluginClassLoad");
        Log.i(TAG, "Manager Plugin " + id() + "@" + version());
        pluginEnvObj = pluginEnv;
        // The environment is stored before the setup steps below, because they need its host
        // context and later calls read the stored field.
        final Context hostContext = pluginEnvObj.getHostContext();

        CacheUtils.setUp(hostContext);
        MiniAppManager.I.setContext(hostContext);
        MiniAppManager.I.initManager();
        OkDownload.setSingletonInstance(new OkDownload.Builder(hostContext).build());
        // At most three OkDownload tasks run in parallel; further tasks wait in the dispatcher's
        // queue.
        DownloadDispatcher.setMaxParallelRunningCount(3);
    }

    @Override
    public void onPluginDestroy() {
        trace("mgr onPluginDestroy");
        MiniAppManager.I.onPluginDestroy();
    }

    @Override
    public String runInstance(String pluginParams, String clientVersion, IPluginCallback callback, String refId) {
        trace("runInstance");
        // The manager runs no instance of its own, so the host always gets an empty string back.
        return "";
    }

    @Override
    public void destroyInstance(String id) {

    }

    public int type() {
        return 100;
    }

    @Override
    public String name() {
        return "zlzp-pluginManager";
    }

    @Override
    public String id() {
        return "zlzp-pluginManager";
    }

    @Override
    public String version() {
        return Version;
    }

    public String invoke(String refId, String viewPluginId, String args) {
        return MiniAppManager.I.invoke(refId, viewPluginId, args);
    }

    public String addRef(IPluginCallback callback) {
        return MiniAppManager.I.addRef(callback);
    }

    public void releaseRef(String refId) {
        MiniAppManager.I.releaseRef(refId);
    }

    public void onEvent(String eventName, String paramsStr) {
        if (pluginEnvObj != null) {
            try {
                // Any exception the host throws while handling the event is swallowed, so event
                // delivery never fails the caller.
                pluginEnvObj.onEvent(eventName, paramsStr);
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    public IPluginEnv getPluginEnvObj() {
        return pluginEnvObj;
    }

    /**
     * The manager's own resources, as the host env hands them out.
     */
    public Resources getResources() {
        // This dereferences the stored environment, so calling it before onPluginClassLoad throws
        // a NullPointerException.
        return pluginEnvObj.getPluginResource(id());
    }

    public void runOnUiThread(Runnable runnable, long delayMillis) {
        // The runnable goes on the main looper after delayMillis; passing the same runnable to
        // removeCallback cancels it if it has not run yet.
        uiHandler.postDelayed(runnable, delayMillis);
    }

    public void removeCallback(Runnable runnable) {
        uiHandler.removeCallbacks(runnable);
    }

    public IPlugin findPluginById(String pluginId) {
        // Only MiniApps the manager already knows are looked up here; nothing is loaded, and a
        // known app may still return a null plugin.
        MiniApp miniApp = MiniAppManager.I.getMiniApp(pluginId);
        if (miniApp != null) {
            return miniApp.getPlugin();
        }
        return null;
    }

    public IPlugin findPluginAndLoad(String pluginId) {
        return MiniAppManager.I.findPluginAndLoad(pluginId);
    }
}
