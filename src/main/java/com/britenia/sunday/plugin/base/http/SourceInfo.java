package com.britenia.sunday.plugin.base.http;

/**
 * What is known of one source: its url, the request method and the length of its content.
 */
public class SourceInfo {
    public final String url;
    public final String method;
    /**
     * Integer.MIN_VALUE until the length is known.
     */
    public long length = Integer.MIN_VALUE;

    public SourceInfo(String url, String method) {
        this.url = url;
        this.method = method;
    }

    /**
     * Nothing is checked, so passing Integer.MIN_VALUE marks the length as unknown again.
     */
    public void setLength(long length) {
        this.length = length;
    }
}
