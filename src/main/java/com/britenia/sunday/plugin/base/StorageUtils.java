/*
 * Picks a writable cache directory and remembers it in a static field, so later calls return the
 * same path without touching the file system. The external cache directory is preferred when it
 * exists or can be created and passes a write test. Otherwise the internal cache directory is
 * used.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageUtils {

  private static final String TAG = "StorageUtils";

  private static String storageDir = null;

  private StorageUtils() {
  }

  /**
   * 检测可用的文件存储路径.
   *
   * @return 文件存储路径
   */
  public static String getStorageDir(Context context) {
    // 使用过的路径存储起来，下次再使用
    if (!TextUtils.isEmpty(storageDir)) {
      // The cached path is returned even if a different or null context is passed.
      return storageDir;
    }

    if (context == null) {
      // Null is returned only while nothing has been cached yet.
      return null;
    }

    File dir = context.getExternalCacheDir();

    if (dir != null) {
      if (!dir.exists()) {
        dir.mkdirs();
      }

      // mkdirs can fail, so existence is checked again before the write test.
      if (dir.exists() && testStorageCanWrite(dir)) {
        storageDir = dir.getAbsolutePath();
        return storageDir;
      }
    }

    storageDir = context.getCacheDir()
        .getAbsolutePath();
    return storageDir;
  }

  private static boolean testStorageCanWrite(File dir) {
    if (dir == null || !dir.exists()) {
      return false;
    }

    // The timestamped name makes clashes unlikely, and any leftover file with that name is deleted
    // first.
    File file = new File(dir, ".test_" + System.currentTimeMillis());
    if (file.exists()) {
      file.delete();
    }

    FileOutputStream fos = null;
    try {
      file.createNewFile();

      fos = new FileOutputStream(file);
      fos.write((System.currentTimeMillis() + "").getBytes());
      fos.flush();

      // The stream is closed before the existence check so the write is finished. fos is then set
      // to null, so the finally block has nothing left to close.
      close(fos);
      fos = null;

      if (file.exists()) {
        Log.i(TAG, "test file success: " + dir.getAbsolutePath());
        return true;
      }
    } catch (IOException e) {
      // do nothing
    } finally {
      close(fos);
      // The probe file is removed on every path, whether the test succeeded or failed.
      file.delete();
    }

    Log.w(TAG, "test file failed: " + dir.getAbsolutePath());
    return false;
  }

  private static void close(Closeable closeable) {
    if (closeable == null) {
      return;
    }

    try {
      closeable.close();
    } catch (Exception e) {
      // do nothing
    }
  }
}
