/*
 * Stand-in for the host app's plug-in framework (com.britenia.plugin.core), which can't be had:
 * only the members that this project calls or overrides.
 */
package com.britenia.plugin.core;

/**
 * A plug-in that the host loads by class name and drives through invoke.
 */
public interface IPlugin {
    void onPluginClassLoad(String pluginName, IPluginEnv pluginEnv);

    void onPluginDestroy();

    String runInstance(String pluginParams, String clientVersion, IPluginCallback callback, String refId);

    void destroyInstance(String id);

    String name();

    String id();

    String version();

    String invoke(String refId, String viewPluginId, String args);
}
