/*
 * Lists the lifecycle states of a mini app, each paired with a lowercase string.
 */
package com.britenia.sunday.plugin;

/**
 *小程序运行状态定义
 */
public enum MiniAppState {
     INITIAL("initial"),
     DOWNLOADING("downloading"),
     DOWNLOADED("downloaded"),
     UNZIP("unzip"), //解压中
     LOADING("loading"), //加载中
     CODELOADED("codeloaded"),
     RUNNING("running"),
     ERROR("error"),
     SOFT_ERROR("soft_error"),
     CANCELLED("cancelled"),
     STOPPED("stopped");


    private final String state;

    MiniAppState(String state) {
        this.state = state;
    }

    /**
     * Returns the constructor string, e.g. "soft_error" for SOFT_ERROR.
     */
    public String getValue(){
        return state;
    }
}
