/*
 * Holds the action string that names the user-login event.
 */
package com.britenia.sunday.plugin.base;

public class Actions {

  public static final String ACTION_ON_USER_LOGIN = "com.britenia.sunday.event.onUserLogin"; // 用户登录事件
}
