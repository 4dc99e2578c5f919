package com.britenia.sunday.plugin;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;

/**
 * The plug-in class of the tests' mini-app packages (under Robolectric the class loader of a
 * package finds it on the classpath); logs "appId method" of each call in TestHost.log.
 */
public class TestMiniApp implements IPlugin {
    /**
     * null until onPluginClassLoad sets it.
     */
    private String appId;

    @Override
    public void onPluginClassLoad(String pluginName, IPluginEnv pluginEnv) {
        appId = pluginName;
        TestHost.log.add(appId + " load");
    }

    @Override
    public void onPluginDestroy() {
        TestHost.log.add(appId + " destroy");
    }

    @Override
    public String runInstance(String pluginParams, String clientVersion, IPluginCallback callback, String refId) {
        TestHost.log.add(appId + " run " + pluginParams);
        // The instance id is appId + "-instance", e.g. "r-instance", which destroyInstance then
        // logs.
        return appId + "-instance";
    }

    @Override
    public void destroyInstance(String id) {
        TestHost.log.add(appId + " destroyInstance " + id);
    }

    @Override
    public String name() {
        return "test mini app";
    }

    @Override
    public String id() {
        return appId;
    }

    @Override
    public String version() {
        // Always "1.0", whatever the package's version.
        return "1.0";
    }

    @Override
    public String invoke(String refId, String viewPluginId, String args) {
        return "";
    }
}
