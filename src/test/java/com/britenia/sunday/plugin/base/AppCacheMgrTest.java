/*
 * Tests of the cache cleaners and the preference helper against Robolectric's app folders. Each
 * folder gets a marker file f, and after each cleaner runs the marker is checked as gone or kept.
 * This shows the three cleaners widening in order: web view cache, then media cache, then all
 * cache, with one unrelated folder left alone throughout.
 */
package com.britenia.sunday.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCacheMgrTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachCleanRemovesWhatItNamesAndKeepsTheRest() throws Exception {
        String storage = StorageUtils.getStorageDir(context);
        assertEquals(context.getExternalCacheDir().getAbsolutePath(), storage);
        // A null context is expected to give the same folder as the app's external cache dir.
        assertEquals(storage, StorageUtils.getStorageDir(null));

        File httpCache = fill(new File(storage, "http_cache"));
        File webview = fill(context.getDir("webview", Context.MODE_PRIVATE));
        File cache = fill(context.getCacheDir());
        File files = fill(context.getFilesDir());
        // Only cleanAllCache is expected to remove the mini-app folder.
        File miniapps = fill(context.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE));
        File other = fill(context.getDir("other", Context.MODE_PRIVATE));

        AppCacheMgr.cleanWebViewCache(context);
        assertGone(webview, cache);
        assertKept(httpCache, files, miniapps, other);

        // The web view folder is refilled so the media clean's effect on it can be seen. The plain
        // cache folder isn't refilled, so it isn't checked again.
        fill(webview);
        AppCacheMgr.cleanMediaCache(context);
        assertGone(httpCache, webview, files);
        assertKept(miniapps, other);

        // Markers already removed stay gone, so only the mini-app folder and the untouched one
        // need checking here.
        AppCacheMgr.cleanAllCache(context);
        assertGone(miniapps);
        assertKept(other);
    }

    @Test
    public void cacheHelperKeepsValuesInTheHostsGlobalPreferences() {
        assertEquals("none", CacheHelper.getCacheString(context, "k", "none"));
        // An empty value is refused. Storing a value equal to the current one also returns false,
        // because nothing changes.
        assertFalse(CacheHelper.putCacheString(context, "k", ""));
        assertTrue(CacheHelper.putCacheString(context, "k", "v"));
        assertFalse(CacheHelper.putCacheString(context, "k", "v"));
        // The value lands in the app_cache_global preferences, the same file the other tests write
        // debug mode to.
        assertEquals("v", context.getSharedPreferences("app_cache_global", Context.MODE_PRIVATE).getString("k", null));

        assertFalse(CacheHelper.getCacheBoolean(context, "b", false));
        CacheHelper.forceCache(context, "b", true);
        assertTrue(CacheHelper.getCacheBoolean(context, "b", false));
    }

    private static File fill(File dir) throws IOException {
        dir.mkdirs();
        // createNewFile returns false when f already exists, so refilling a folder still passes.
        assertTrue(new File(dir, "f").createNewFile() || new File(dir, "f").exists());
        return dir;
    }

    private static void assertGone(File... dirs) {
        for (File dir : dirs) {
            assertFalse(dir + " is still there", new File(dir, "f").exists());
        }
    }

    private static void assertKept(File... dirs) {
        for (File dir : dirs) {
            assertTrue(dir + " is gone", new File(dir, "f").exists());
        }
    }
}
