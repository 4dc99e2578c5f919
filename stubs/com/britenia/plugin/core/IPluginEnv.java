/*
 * Stand-in for the host app's plug-in framework (com.britenia.plugin.core), which can't be had:
 * only the members that this project calls or overrides.
 */
package com.britenia.plugin.core;

import android.content.Context;
import android.content.res.Resources;

/**
 * What the host hands a plug-in when it loads it.
 */
public interface IPluginEnv {
    IPlugin getPluginHostApp();

    String appVersionName();

    Context getHostContext();

    Class getProxyActivityClass(String proxyName);

    Resources getPluginResource(String pluginId);

    void trace(String traceInfo);

    void error(String errorInfo);

    boolean onEvent(String evName, String evArgs);
}
