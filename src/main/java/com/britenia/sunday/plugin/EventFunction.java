/*
 * Single-method callback that receives an event name together with its string payload.
 */
package com.britenia.sunday.plugin;

/**
 * 事件分发回调
 */
public interface EventFunction {
    void onEvent(String event, String data);
}
