/*
 * Stand-in for the host app's plug-in framework (com.britenia.plugin.core), which can't be had:
 * only the members that this project calls or overrides.
 */
package com.britenia.plugin.core;

/**
 * The plug-in that manages the other plug-ins.
 */
public interface IManager extends IPlugin {
}
