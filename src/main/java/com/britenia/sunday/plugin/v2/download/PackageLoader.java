/*
 * Makes a mini-app package available on local storage by copying or downloading its zip archive
 * and unpacking it. getPackageSync first checks whether the unpack directory already holds an
 * app.json whose appId and version match the MiniApp. If it does not, the method copies a zip from
 * the host assets or downloads one, writes it through a temporary file, unzips it and checks
 * again. getMgrPackage only downloads the archive to a separate store file and skips the unzip and
 * the check. A passing check also stores the pluginClass named in app.json as the package's main
 * class.
 */
package com.britenia.sunday.plugin.v2.download;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.MyPlugin;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;
import com.britenia.sunday.plugin.utils.FileUtils;
import com.britenia.sunday.plugin.utils.StringUtils;
import com.britenia.sunday.plugin.v2.LoadResult;
import com.britenia.sunday.plugin.v2.ManagerConfig;
import com.britenia.sunday.plugin.v2.log.Logger;
import com.britenia.sunday.plugin.v2.model.MiniApp;
import com.britenia.sunday.plugin.v2.model.MiniAppPackage;
import com.britenia.sunday.plugin.v2.storage.MiniAppFileMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * I: instance
 */
public enum PackageLoader {

    I;

    private static Logger log = Logger.getLogger(PackageLoader.class);

    /**
     * 同步获取小程序
     */
    public LoadResult<MiniAppPackage> getPackageSync(MiniApp miniApp) {
        // The file locations come from MiniAppFileMgr and must be set before the check below,
        // which reads the unzip directory.
        MiniAppPackage appPackage = new MiniAppPackage(miniApp);
        LoadResult loadResult;
        appPackage.setLocalOriginFile(MiniAppFileMgr.getStoreFile(miniApp));
        appPackage.setLocalUnzipDir(MiniAppFileMgr.getUnzipDir(miniApp));
        appPackage.setPluginFile(MiniAppFileMgr.getPluginFile(miniApp));
        // A matching unpacked copy returns at once, so an installed version is reused without
        // touching assets or the network.
        boolean verifyPass = verifyPackageAndFindMainClass(appPackage);
        if (verifyPass) {//检测解压后的文件，如果与配置的版本一致，则直接返回
            return LoadResult.success(appPackage);
        }
        // The bundled asset is tried before the network; any failure there, including a missing
        // asset, falls through to a download.
        loadResult = tryLoadFromAssets(appPackage);//使用内置资源
        if (!loadResult.isSuccess()) {
            loadResult = loadFromRemote(appPackage);//从远程下载
        }
        boolean loadPackage = loadResult.isSuccess();
        if (!loadPackage) {
            log.e("load package failed.");
            return loadResult;//非成功时，便是LoadResult的错误对象
        }
        loadResult = unzipPackage(appPackage);//文件解压
        boolean unzipPackage = loadResult.isSuccess();//解压是否成功
        if (!unzipPackage) {//不成功
            log.e(String.format("%s unzip package failed.", miniApp));
            return loadResult;//非成功时，便是LoadResult的错误对象
        }
        //再次验证
        verifyPass = verifyPackageAndFindMainClass(appPackage);
        // An archive that unpacked but whose app.json is missing, malformed or names a different
        // appId or version ends as ERROR_FILE_FORMAT.
        if (!verifyPass) {
            return LoadResult.ERROR_FILE_FORMAT;
        }
        return LoadResult.success(appPackage);

    }

    /**
     * 获取小程序
     */
    public LoadResult<MiniAppPackage> getMgrPackage(MiniApp miniApp) {
        MiniAppPackage appPackage = new MiniAppPackage(miniApp);
        appPackage.setLocalOriginFile(MiniAppFileMgr.getMgrStoreFile(miniApp));
        // No unzip directory is set, so this package must not reach unzipPackage or
        // verifyPackageAndFindMainClass, which both read that directory.
        appPackage.setLocalUnzipDir(null);
        appPackage.setPluginFile(null);
        LoadResult loadResult = loadFromRemote(appPackage);
        if (loadResult.isSuccess()) {
            return LoadResult.success(appPackage);
        }
        return loadResult;//非成功时，便是LoadResult的错误对象
    }

    /**
     * 校验是否可以配置成功,并尝试获取mainClass
     */
    private boolean verifyPackageAndFindMainClass(MiniAppPackage appPackage) {
        File unzipDir = appPackage.getLocalUnzipDir();
        if (!unzipDir.exists()) {
            return false;
        }
        // A valid unpack needs both app.json at the root and android/plugin.apk; the apk is only
        // checked for existence.
        File appJsonFile = new File(unzipDir, "app.json");
        File pluginFile = new File(unzipDir, "android/plugin.apk");
        if (!appJsonFile.exists() || !pluginFile.exists()) {
            return false;
        }
        try {

            //读取app.json
            String appJsonStr = IOUtil.toString(new FileInputStream(appJsonFile));
            JSONObject appJson = new JSONObject(appJsonStr);
            // getString throws when a key is missing, and the generic catch below turns that into
            // a failed check.
            String appId = appJson.getString("appId");
            String version = appJson.getString("version");
            String pluginClass = appJson.getString("pluginClass");
            // Both appId and version must equal the configured values. For example, a directory
            // unpacked from version "1.0" fails when the MiniApp asks for "1.1", which forces a
            // fresh load.
            boolean match = appPackage.getAppId().equals(appId) && appPackage.getVersion().equals(version);
            if (match) {
                appPackage.setMainClass(pluginClass);
                log.i(String.format("detected %s plugin source.", appPackage.getMiniApp()));
            }
            return match;
        } catch (FileNotFoundException fe) {
            log.e("app.json read error", fe);
            return false;
        } catch (Exception e) {
            log.e("app.json format error.", e);
            return false;
        }
    }


    /**
     * 解压缩文件包
     */
    private LoadResult unzipPackage(MiniAppPackage appPackage) {
        File originFile = appPackage.getLocalOriginFile();
        // The origin file is written by tryLoadFromAssets or loadFromRemote; if it is absent here,
        // the result is a filesystem error.
        if (!originFile.exists()) {
            log.e(String.format("app package not exists. %s", originFile.getAbsolutePath()));
            return LoadResult.ERROR_FILESYSTEM;
        }
        try {
            FileUtils.unzip(originFile, appPackage.getLocalUnzipDir());
            log.i(String.format("%s unzip success", appPackage.getMiniApp()));
        } catch (IOException e) {
            log.e("unzip " + originFile.getAbsolutePath());
            log.e("unzip package error", e);
            return LoadResult.ERROR_UNZIP;
        }
        return LoadResult.SUCCESS;
    }

    /**
     * 从远端下载资源
     */
    private LoadResult loadFromRemote(MiniAppPackage appPackage) {
        String downloadUrl = appPackage.getDownloadUrl();
        // A path starting with "/" is resolved against the domain of ManagerConfig.preloadUrl, so
        // "/pkg/a.zip" becomes that domain followed by "/pkg/a.zip". Any other non-http value is
        // used unchanged.
        if (!downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://")) {
            if (downloadUrl.startsWith("/")) {
                downloadUrl = StringUtils.getUrlDomain(ManagerConfig.preloadUrl) + downloadUrl;
            }
        }
        log.i("loadFromRemote " + downloadUrl);
        File targetFile = appPackage.getLocalOriginFile();
        HttpUrlSource source = new HttpUrlSource(downloadUrl);
        InputStream stream = null;
        LoadResult loadResult;
        try {
            source.open();
            stream = source.getInputStream();
            // saveStreamToFile closes the stream itself; the finally block still closes the
            // source.
            loadResult = saveStreamToFile(stream, targetFile);
            if (loadResult.isSuccess()) {
                log.i(String.format("%s download success", appPackage.getMiniApp()));
            }
            return loadResult;
        } catch (IOException e) {
            log.e("download " + downloadUrl);
            log.e("download package error", e);
            return LoadResult.ERROR_DOWNLOAD;
        } finally {
            IOUtil.close(stream, source);
        }
    }

    /**
     * 使用内置的资源
     */
    private LoadResult tryLoadFromAssets(MiniAppPackage appPackage) {
        // Assets are read through the host context of the plugin environment at
        // plugins/cache/<appId>/<version>.zip, so only a bundled archive of exactly that version
        // is used.
        IPluginEnv pluginEnvObj = MyPlugin.i().getPluginEnvObj();
        Resources resource = pluginEnvObj.getHostContext().getResources();
        final AssetManager assets = resource.getAssets();
        String appId = appPackage.getAppId();
        String version = appPackage.getVersion();
        String assetsName = String.format("plugins/cache/%s/%s.zip", appId, version);
        try {
            InputStream stream = assets.open(assetsName);
            log.i(String.format("assets '%s' hit.", assetsName));
            // A failed copy comes back from saveStreamToFile as an error result, which
            // getPackageSync then handles like a missing asset by downloading instead.
            return saveStreamToFile(stream, appPackage.getLocalOriginFile());
        } catch (IOException e) {
            log.i(String.format("assets '%s' not found.", assetsName));
            return LoadResult.ERROR_ASSETS_NOTFOUND;
        }
    }

    /**
     * 将流数据输出到指定的文件
     */
    private static LoadResult saveStreamToFile(InputStream stream, File file) {
        // Data is written to a sibling ".tmp" file and renamed only on success, so a failed write
        // leaves no partial archive under the final name.
        File tmpFile = new File(file.getAbsolutePath() + ".tmp");
        // Any temp file left by an earlier run is removed before writing.
        FileUtil.delete(tmpFile);
        boolean success;
        try {
            success = saveInputStream2File(stream, tmpFile);
        } catch (IOException e) {
            log.i("download error", e);
            return LoadResult.ERROR_DOWNLOAD;
        }
        if (success) {
            //下载成功后重命名
            file.delete();
            if (!tmpFile.renameTo(file)) {
                return LoadResult.ERROR_FILESYSTEM;
            }
        }
        return LoadResult.SUCCESS;
    }

    /**
     * 保存输入流到文件
     *
     * @return 保存完成时返回true，出错时抛出IOException
     */
    private static boolean saveInputStream2File(InputStream input, File file) throws IOException {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // Copies in 128 KB (131072-byte) chunks until read returns -1 at the end of the
            // stream.
            byte[] buffer = new byte[128 * 1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } finally {
            // Both streams are closed even when a write fails; the IOException then propagates, so
            // the method returns true only after a complete copy.
            IOUtil.close(outputStream, input);
        }
        return true;
    }

}
