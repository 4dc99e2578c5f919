/*
 * Wraps a plugin callback and filters events by refId. By default it fires only when the event's
 * refId set contains its own refId. After markCallbackAllEvent it fires for every event.
 * Exceptions thrown by the callback are swallowed.
 */
package com.britenia.sunday.plugin.entity;

import com.britenia.plugin.core.IPluginCallback;

import java.util.Set;

public class CallbackWrapper {

  // 指定对RefId的事件进行回调
  private static final Byte CURR_REF_ID = (byte) 0x00;
  // 指定对所有RefId的事件进行回调
  private static final Byte ALL_REF_ID = (byte) 0x01;

  // 小程序的唯一标识
  private final String refId;
  // 在指定refId的事件，是否做回调(!0表示所有refIds事件)
  private Byte level = CURR_REF_ID;
  // 输出结果回调函数
  private final IPluginCallback callback;

  public CallbackWrapper(String refId, IPluginCallback callback) {
    this.refId = refId;
    this.callback = callback;
  }

  /**
   * 将回调的对象设置为接收所有refId的事件.
   */
  public void markCallbackAllEvent() {
    level = ALL_REF_ID;
  }

  /**
   * 回调事件.
   *
   * @param refIds 小程序唯一标识集合
   * @param args   参数
   */
  public void call(Set<String> refIds, String args) {
    if (callback == null) {
      return;
    }

    // Reference comparison is enough here, because level only ever holds one of the two constants.
    if (level == ALL_REF_ID) {
      try {
        callback.call(null, args);
      } catch (Exception e) {
        //do nothing
      }
    } else if (refIds != null && refIds.contains(refId)) {
      try {
        callback.call(null, args);
      } catch (Exception e) {
        //do nothing
      }
    }
  }

}
