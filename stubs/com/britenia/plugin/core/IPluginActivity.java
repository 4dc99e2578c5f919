/*
 * Stand-in for the host app's plug-in framework (com.britenia.plugin.core), which can't be had:
 * only the members that this project calls or overrides.
 */
package com.britenia.plugin.core;

import android.app.Activity;

/**
 * A plug-in activity that runs inside a host activity.
 */
public interface IPluginActivity {
    void attach(Activity activity);

    void attach(Object mainActivity);
}
