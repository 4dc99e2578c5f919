/*
 * Clears the app's cached and stored data by deleting groups of directories, at three levels of
 * scope: broadest in cleanAllCache, narrower in cleanMediaCache, and only web view data and the
 * cache dir in cleanWebViewCache. Each method builds its targets from StorageUtils and the
 * Context, then passes each one to FileUtils.delete. The methods share no state and can be called
 * in any order. Context.getDir creates a directory that does not exist yet, so a listed name may
 * be created just before it is removed.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;

import com.britenia.sunday.plugin.utils.FileUtils;

import java.io.File;

public class AppCacheMgr {
    public static void cleanAllCache(Context context) {
        // Storage root from StorageUtils; the http_cache and zlzpProxy folders under it are
        // removed first.
        String storageRoot = StorageUtils.getStorageDir(context);

        // 清缓存用到已有目录，例如http_cache
        File tmp = new File(storageRoot, "http_cache");
        FileUtils.delete(tmp);
        tmp = new File(storageRoot, "zlzpProxy");
        FileUtils.delete(tmp);

        // The parent of the cache dir is the app's private data root, so databases and libs below
        // resolve to siblings of cache.
        String appCacheRoot = context.getCacheDir().getParentFile().getAbsolutePath();
        // db, 普通文件
        File[] deletes = new File[] {
                // dirs
                context.getDir("bugly", Context.MODE_PRIVATE),
                context.getDir("crashrecord", Context.MODE_PRIVATE),
                context.getDir("textures", Context.MODE_PRIVATE),
                context.getDir("webview", Context.MODE_PRIVATE),
                context.getDir("hws_webview", Context.MODE_PRIVATE),
                context.getDir("xwalkcore", Context.MODE_PRIVATE),
                context.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE),
                context.getDir("manager-working-dir", Context.MODE_PRIVATE),
                context.getDir("manager-update-dir", Context.MODE_PRIVATE),
                // dirs
                context.getCacheDir(),
                context.getFilesDir(),
                // dir
                new File(appCacheRoot, "databases"),
                new File(appCacheRoot, "libs")
        };

        // Deletes in array order; the loop does not read any result from FileUtils.delete.
        for (File f : deletes) {
            FileUtils.delete(f);
        }
    }

    /**
     * Same as cleanAllCache, minus the zlzp-miniapp-dir, manager-working-dir and
     * manager-update-dir directories and the libs folder.
     */
    public static void cleanMediaCache(Context context) {
        String storageRoot = StorageUtils.getStorageDir(context);

        // 清缓存用到已有目录，例如http_cache
        File tmp = new File(storageRoot, "http_cache");
        FileUtils.delete(tmp);
        tmp = new File(storageRoot, "zlzpProxy");
        FileUtils.delete(tmp);

        String appCacheRoot = context.getCacheDir().getParentFile().getAbsolutePath();
        // db, 普通文件
        File[] deletes = new File[] {
                // dirs
                context.getDir("bugly", Context.MODE_PRIVATE),
                context.getDir("crashrecord", Context.MODE_PRIVATE),
                context.getDir("textures", Context.MODE_PRIVATE),
                context.getDir("webview", Context.MODE_PRIVATE),
                context.getDir("hws_webview", Context.MODE_PRIVATE),
                context.getDir("xwalkcore", Context.MODE_PRIVATE),
                // dirs
                context.getCacheDir(),
                context.getFilesDir(),
                // dir
                new File(appCacheRoot, "databases")
        };

        for (File f : deletes) {
            FileUtils.delete(f);
        }
    }

    /**
     * Touches neither the external storage root nor databases and files; only the web view engine
     * dirs and the cache dir are deleted.
     */
    public static void cleanWebViewCache(Context context) {
        File[] deletes = new File[] {
                // dirs
                context.getDir("webview", Context.MODE_PRIVATE),
                context.getDir("hws_webview", Context.MODE_PRIVATE),
                context.getDir("xwalkcore", Context.MODE_PRIVATE),
                context.getCacheDir()
        };

        for (File f : deletes) {
            FileUtils.delete(f);
        }
    }

    /**
     * Private constructor: only the static methods are meant to be used.
     */
    private AppCacheMgr() {}
}
