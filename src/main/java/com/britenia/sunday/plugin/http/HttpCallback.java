/*
 * Abstract typed callback for an HTTP call: subclasses must handle a result of type T and an error
 * code with its exception, and may override an empty finishing hook.
 */
package com.britenia.sunday.plugin.http;

/**
 * Http回调接口
 */
public abstract class HttpCallback<T> {
    public static final int ERR_CODE_UNKNOWN = -1000;
    public static final int ERR_CODE_SERVER_INTERNAL_ERROR = -1001;
    public static final int ERR_CODE_RESOURCE_NOT_FOUND = -1002;
    public static final int ERR_CODE_SERVER_TIMEOUT = -1003;
    /**
     * The conversion error code, -999, sits just above the -1000 to -1003 block of the other error
     * codes.
     */
    public static final int ERR_CODE_CONVERT = -999;

    protected abstract void onResult(T res);

    protected abstract void onError(int errCode, Exception e);

    protected void onFinished() {
    }


}
