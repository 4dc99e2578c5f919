/*
 * Stands in for the host. As IPluginEnv it records the manager's traces, errors and events, hands
 * out the host context and resources, and supplies a host app whose invoke calls are kept. load
 * resets MiniAppManager's statics and the OkDownload singleton by reflection and then loads a new
 * MyPlugin, so tests run one after another start clean. Commands go through invoke. The static log
 * is shared with TestMiniApp, so await and indexOf can follow the order of events and app calls.
 */
package com.britenia.sunday.plugin;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.liulishuo.okdownload.OkDownload;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part in tests: an env that records what the manager tells it, a host app plug-in
 * that records what it is asked, and a fresh load of the manager through MyPlugin.
 */
public class TestHost implements IPluginEnv {
    /**
     * Robolectric's application, used as host context and for file paths.
     */
    public final Context context = RuntimeEnvironment.getApplication();
    /** In order: "event NAME: ARGS" of each host event, and each call that a TestMiniApp gets. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Trace strings as given, and error strings prefixed with "error ".
     */
    public final List<String> traces = Collections.synchronizedList(new ArrayList<>());
    public final List<String> hostInvokes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Subclasses TestMiniApp so its id is fixed to host.app and invoke only records args.
     */
    public final IPlugin hostApp = new TestMiniApp() {
        @Override
        public String id() {
            return "host.app";
        }

        @Override
        public String invoke(String refId, String viewPluginId, String args) {
            hostInvokes.add(args);
            return "";
        }
    };
    public MyPlugin plugin;

    /**
     * Clears what an earlier test left in the manager's statics, then loads it as the host does.
     */
    public static TestHost load() throws Exception {
        // Dropping the singleton makes the next OkDownload use build a new one instead of reusing
        // one from an earlier test.
        Field singleton = OkDownload.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // Nulls the context, paths and preload url so each test's config and preload set them
        // again.
        for (String name : new String[] {"context", "miniappPath", "preloadUrl", "managerUpdatePath"}) {
            field(name).set(MiniAppManager.I, null);
        }
        field("state").set(MiniAppManager.I, 0);
        for (String name : new String[] {"callbackWrapperMaps", "loadTrackerMap", "globalMiniAppMap"}) {
            ((Map<?, ?>) field(name).get(MiniAppManager.I)).clear();
        }
        log.clear();
        // Reports 1,000,000 free blocks on the root, so space checks see room.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);

        TestHost host = new TestHost();
        host.plugin = new MyPlugin();
        // Loading with the manager's id and this env is how the host hands the manager its
        // environment.
        host.plugin.onPluginClassLoad("zlzp-pluginManager", host);
        return host;
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = MiniAppManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public String invoke(String refId, String func, JSONObject args) throws JSONException {
        // Wraps as {"func":..., "args":...}; a null args removes the key in org.json, so commands
        // without arguments get no args field.
        return plugin.invoke(refId, null, new JSONObject().put("func", func).put("args", args).toString());
    }

    /** Sends config with folders under the app's files dir. */
    public String config() throws JSONException {
        return invoke(null, "config", new JSONObject()
                .put("miniAppPath", context.getFilesDir() + "/miniapps")
                .put("managerUpdateDir", context.getFilesDir() + "/update"));
    }

    /** config, preload and start; waits for success or failed. */
    public void start(String refId, String preloadUrl) throws JSONException {
        config();
        invoke(refId, "preload", new JSONObject().put("preloadUrl", preloadUrl));
        invoke(refId, "start", null);
        // log is cleared on load, so only events since then count.
        await("success or failed", () -> indexOf("event success") >= 0 || indexOf("event failed") >= 0);
    }

    /** queryPluginState of the app. */
    public String state(String appId) {
        try {
            return invoke(null, "queryPluginState", new JSONObject().put("pluginId", appId));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Index of the first log line that starts with prefix, or -1. */
    public static int indexOf(String prefix) {
        // Iterating a synchronized list needs its lock, since other threads add to log.
        synchronized (log) {
            for (int i = 0; i < log.size(); i++) {
                if (log.get(i).startsWith(prefix)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static void await(String what, BooleanSupplier condition) {
        // A 20-second deadline polled every 20 ms; the assert fails with what was awaited.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A ref whose callback keeps each event's name and params. */
    public static class Ref implements IPluginCallback {
        public final List<JSONObject> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void call(String id, String args) {
            try {
                // Each callback's args are parsed as one JSON object holding eventName and params.
                calls.add(new JSONObject(args));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        public List<JSONObject> named(String eventName) {
            List<JSONObject> found = new ArrayList<>();
            synchronized (calls) {
                for (JSONObject call : calls) {
                    if (eventName.equals(call.optString("eventName"))) {
                        // optJSONObject gives null when params is missing, so an entry can be
                        // null.
                        found.add(call.optJSONObject("params"));
                    }
                }
            }
            return found;
        }
    }

    @Override
    public IPlugin getPluginHostApp() {
        return hostApp;
    }

    @Override
    public String appVersionName() {
        return "1.0";
    }

    @Override
    public Context getHostContext() {
        return context;
    }

    @Override
    public Class getProxyActivityClass(String proxyName) {
        // No proxy activity is provided.
        return null;
    }

    @Override
    public Resources getPluginResource(String pluginId) {
        // Every plug-in id gets the host's own resources.
        return context.getResources();
    }

    @Override
    public void trace(String traceInfo) {
        traces.add(traceInfo);
    }

    @Override
    public void error(String errorInfo) {
        traces.add("error " + errorInfo);
    }

    @Override
    public boolean onEvent(String evName, String evArgs) {
        log.add("event " + evName + ": " + evArgs);
        // Every event is reported as handled.
        return true;
    }
}
