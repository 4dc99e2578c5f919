/*
 * Helpers for moving bytes between files and streams on Android: a buffered stream copy with
 * throttled progress reports, quiet closing, UTF-8 text reading, recursive delete and clear, zip
 * extraction, copy-based rename, recursive file listing and directory copying. The copy and read
 * helpers close the streams they are given, so callers hand those streams over and must not reuse
 * them. delete and clearDir call each other to empty a tree depth first, and unzip and copyDir
 * build on them and on the same chunked copy loops. Failures are mostly logged or printed and
 * reported through boolean or null returns; unzip is the one method declared to throw IOException.
 */
package com.britenia.sunday.plugin.utils;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public static boolean copy(InputStream in, FileOutputStream out) {
        return copy(in, out, null);
    }

    /**
     * Copies 4 KB chunks until read returns -1 and closes both streams whether or not an
     * IOException occurs. It returns false only on such an exception.
     */
    public static boolean copy(InputStream in, FileOutputStream out, ValueCallback<Float> progressCallback) {
        // skip callback less than 500ms
        long PROGRESS_CALLBACK_INTERVAL = 500;
        // Because this starts at 0, the first chunk reports progress at once if device uptime
        // already exceeds the 500 ms interval. After that, reports come at most every 500 ms.
        long callbackTime = 0;

        byte[] buffers = new byte[1024 * 4];
        long completedSize = 0;
        int length;
        try {
            while ((length = in.read(buffers)) >= 0) {
                out.write(buffers, 0, length);
                completedSize += length;
                // For example, 4096 bytes copied with in.available() returning 12288 reports 4096
                // / 16384 = 0.25.
                if (progressCallback != null
                        && (SystemClock.uptimeMillis() - callbackTime > PROGRESS_CALLBACK_INTERVAL)) {
                    // available() is the remaining size, so the total is copied + remaining
                    progressCallback.onReceiveValue(1.0f * completedSize / (completedSize + in.available()));
                    callbackTime = SystemClock.uptimeMillis();
                }
            }
            // A final 1.0 is sent even if the last throttled report was lower, so a listener sees
            // completion whenever the copy succeeds.
            if (progressCallback != null) {
                progressCallback.onReceiveValue(1.0f);
            }
        } catch (IOException e) {
            Log.e(TAG, "" + e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return true;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
                Log.w(TAG, "" + ioe.getMessage());
            }
        }
    }

    public static void closeQuietly(ZipFile zipFile) {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException ioe) {
                Log.w(TAG, "" + ioe.getMessage());
            }
        }
    }

    /**
     * The stream opened here is closed by readStreamAsText. The result is null when the file is
     * null, missing or unreadable.
     */
    public static String readFileAsText(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            return readStreamAsText(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes as UTF-8 in 1 KB character chunks and closes the given stream in every case. An
     * IOException yields null rather than partial text.
     */
    public static String readStreamAsText(InputStream in) {
        if (in == null) {
            return null;
        }

        InputStreamReader inputStreamReader = null;
        StringWriter sw = null;
        String result;

        try {
            inputStreamReader = new InputStreamReader(in, Charset.forName("UTF-8"));
            sw = new StringWriter();
            char[] buffer = new char[1024];
            for (int n; (n = inputStreamReader.read(buffer)) != -1; ) {
                sw.write(buffer, 0, n);
            }
            result = sw.toString();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(inputStreamReader);
            closeQuietly(sw);
        }
        return result;
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * Deletes every child of a directory but keeps the directory itself. The result is true even
     * if some deletions fail. A path that does not exist also gives true, because listFiles
     * returns null for it.
     */
    public static boolean clearDir(File f) {
        if (f == null || f.isFile()) {
            return false;
        }
        File[] files = f.listFiles();
        if (files != null) {
            if (files.length == 0) {
                return true;
            } else {
                for (File file : files) {
                    delete(file);
                }
            }
        }
        return true;
    }

    /**
     * Removes a file directly, or a directory after emptying it through clearDir, which calls
     * delete on each child, so whole trees go depth first. The result reflects only the final
     * File.delete.
     */
    public static boolean delete(File f) {
        if (f == null || !f.exists()) {
            return false;
        }
        if (f.isFile()) {
            Log.i("FileUtil", "DELETE: " + f.getAbsolutePath());
            return f.delete();
        }
        if (f.isDirectory()) {
            clearDir(f);
            Log.i("FileUtil", "DELETE: " + f.getAbsolutePath());
            return f.delete();
        }
        return false;
    }

    /**
     * Empties extractDir first, so anything already there is lost, then writes each entry below
     * it. Missing parent directories are created per entry, which also creates extractDir itself
     * if needed.
     */
    public static void unzip(File unzipFile, File extractDir) throws IOException {
        ZipFile zipFile = null;
        try {
            String storePath = unzipFile.getAbsolutePath();
            String unzipPath = extractDir.getAbsolutePath();

            clearDir(new File(unzipPath));

            // The trailing separator makes the prefix check exact. With extractDir /data/out, an
            // entry resolving to /data/out2/x fails the check, and an entry named ../x resolves to
            // /data/x and is skipped.
            String canonicalUnzipPath = new File(unzipPath).getCanonicalPath() + File.separator;

            zipFile = new ZipFile(storePath);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = e.nextElement();
                File dstFile = new File(unzipPath + "/" + ze.getName());
                // skip entries that would end up outside the extract dir
                if (!dstFile.getCanonicalPath().startsWith(canonicalUnzipPath)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    dstFile.mkdirs();
                } else {
                    File parentFile = dstFile.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    // An existing target, even a directory, is removed through delete before
                    // createNewFile, so the entry is written to a fresh file.
                    if (dstFile.exists()) {
                        delete(dstFile);
                    }
                    dstFile.createNewFile();
                    InputStream is = zipFile.getInputStream(ze);
                    FileOutputStream fos = new FileOutputStream(dstFile);
                    try {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        closeQuietly(fos);
                        closeQuietly(is);
                    }
                }
            }
        } finally {
            closeQuietly(zipFile);
        }
    }

    /**
     * Writes a byte copy of srcFile into the same directory under newName and leaves srcFile in
     * place. A missing source is printed and otherwise ignored.
     */
    public static void rename(File srcFile, String newName) {
        if (srcFile == null || TextUtils.isEmpty(newName)) {
            throw new NullPointerException("src file or newName is null");
        }
        File parentFile = srcFile.getParentFile();
        File targetFile = new File(parentFile, newName);
        try {
            FileUtils.copy(new FileInputStream(srcFile), new FileOutputStream(targetFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends regular files to allFiles depth first, descending into subdirectories. The
     * directories themselves are not added.
     */
    public static void listFile(File file, List<File> allFiles) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] files = file.listFiles();
        for (File tmpFile : files) {
            if (tmpFile.isFile()) {
                allFiles.add(tmpFile);
            } else if (tmpFile.isDirectory()) {
                listFile(tmpFile, allFiles);
            }
        }
    }

    /**
     * copy sourceDir to targetDir
     */
    public static boolean copyDir(File sourceDir, File targetDir) {
        if (sourceDir == null || !sourceDir.exists()) {
            return false;
        }
        if (targetDir == null) {
            return false;
        }
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        File[] childFiles = sourceDir.listFiles();

        boolean isOk = true;
        // Children come in listFiles order, which is unspecified, so which ones are skipped after
        // a failure depends on that order. If file a fails, a later file b is not copied and a
        // later directory c is not entered, because isOk is already false and && short-circuits.
        // The result is then false.
        for (File childFile : childFiles) {
            File targetFile = new File(targetDir, childFile.getName());
            if (childFile.isFile()) {
                if (isOk && targetFile.exists()) {
                    targetFile.delete();
                }
                try {
                    // After the first failed file copy, later files are skipped, and their
                    // existing target files are kept.
                    if (isOk) {
                        isOk = FileUtils.copy(new FileInputStream(childFile), new FileOutputStream(targetFile));
                    }
                } catch (Exception e) {
                    // the source or the target could not be opened
                    isOk = false;
                }
            }
            if (childFile.isDirectory()) {
                isOk = isOk && copyDir(childFile, targetFile);
            }
        }
        return isOk;
    }

}
