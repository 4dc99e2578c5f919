/*
 * Callback for a MiniApp load, with separate success and failure methods.
 */
package com.britenia.sunday.plugin;

import com.britenia.sunday.plugin.entity.MiniApp;

/**
 * 加载回调
 */
public interface LoadCallback {
    void onFinished(MiniApp miniApp);
    void onFailed(MiniApp miniApp);
}
