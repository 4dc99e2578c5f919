/*
 * Stand-in for the host app's plug-in framework (com.britenia.plugin.core), which can't be had:
 * only the members that this project calls or overrides.
 */
package com.britenia.plugin.core;

/**
 * Receives the events of a plug-in.
 */
public interface IPluginCallback {
    void call(String id, String args);
}
