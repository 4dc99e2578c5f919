/*
 * Loads a mini app as a plugin into the host process. It fetches and unpacks the package
 * synchronously, builds a Resources object over the plugin archive, loads the main class through a
 * DexClassLoader whose parent is the host class loader, and wraps the instance in a MiniAppPlugin.
 * The plugin is registered in MiniAppPluginHolder, then gets its class-loaded callback and, when
 * the control flags ask for it, its run callback. After that, old files are pruned from disk. Each
 * stage reports to the context's progress hook, and failures come back as LoadResult values rather
 * than exceptions.
 */
package com.britenia.sunday.plugin.v2.load;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.v2.LoadMiniAppContext;
import com.britenia.sunday.plugin.v2.LoadResult;
import com.britenia.sunday.plugin.v2.MiniAppPluginHolder;
import com.britenia.sunday.plugin.v2.download.PackageLoader;
import com.britenia.sunday.plugin.v2.log.Logger;
import com.britenia.sunday.plugin.v2.model.CtrlFlags;
import com.britenia.sunday.plugin.v2.model.MiniApp;
import com.britenia.sunday.plugin.v2.model.MiniAppPackage;
import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;
import com.britenia.sunday.plugin.v2.storage.MiniAppFileMgr;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;

public enum MiniAppLoader {
    I;

    private static final Logger log = Logger.getLogger(MiniAppLoader.class);


    /**
     * Runs the stages in order and stops at the first one that fails, returning that stage's
     * result. Success carries the plugin only after every callback that was invoked has returned
     * normally.
     */
    public LoadResult<MiniAppPlugin> load(LoadMiniAppContext loadMiniAppContext, MiniApp miniApp, IPluginEnv pluginEnv) {
        log.i(String.format("start load %s", miniApp));

        // download & unzip package to local directory
        LoadResult<MiniAppPackage> packageResult = PackageLoader.I.getPackageSync(miniApp, loadMiniAppContext);

        // A failed package fetch is rewrapped so that its error reaches the caller under the
        // plugin result type.
        if (!packageResult.isSuccess()) {
            return LoadResult.create(packageResult);
        }

        Context context = loadMiniAppContext.getContext();

        // lib search path for library in zip package
        String libSearchPath = ensureLibrarySearchPath(context);
        MiniAppPackage miniAppPackage = packageResult.getResult();
        // start load plugin
        LoadResult<MiniAppPlugin> loadResult = loadPlugin(loadMiniAppContext, miniAppPackage,
                context.getClassLoader(), libSearchPath, pluginEnv);
        if (!loadResult.isSuccess()) return loadResult;

        loadMiniAppContext.onProgress();

        // 硬编码回调顺序
        MiniAppPlugin miniAppPlugin = loadResult.getResult();
        // Registration happens before the callbacks, and the error returns below do not remove the
        // plugin from the holder.
        MiniAppPluginHolder.add(miniAppPlugin);

        // callback
        if (!doCBPluginLoaded(miniAppPlugin)) return LoadResult.ERROR_CALLBACK_LOADED;

        loadMiniAppContext.onProgress();
        // The plugin is started only when the mini app's flags ask for it; otherwise it stays in
        // the "codeloaded" state.
        boolean isRun = CtrlFlags.needRun(miniApp);
        if (isRun) {
            // callback
            if (!doCBPluginRun(miniAppPlugin)) return LoadResult.ERROR_CALLBACK_RUN;
        }

        // try trim disk
        trimDiskSize(miniApp);

        return LoadResult.success(miniAppPlugin);
    }

    /**
     * 清理小程序的磁盘空间：删除下载的包文件，只保留当前版本的解压文件
     */
    private void trimDiskSize(MiniApp miniApp) {
        log.i("trim disk size, current: " + miniApp);

        // remove downloaded zip package
        File localCachePackage = MiniAppFileMgr.getStoreFile(miniApp);
        FileUtil.delete(localCachePackage);

        // remove old version pkg file
        String packageDir = MiniAppFileMgr.getWorkDir(miniApp);

        File pkgDir = new File(packageDir);
        // current version
        String version = miniApp.getVersion();
        // The filter is used only for its side effect: it deletes each sibling of the work dir
        // whose name the version string does not end with. For version "2.1.0", a sibling "2.1.0"
        // is kept and "2.0.5" is deleted.
        pkgDir.getParentFile().listFiles(pathname -> {
            String name = pathname.getName();
            if (version.endsWith(name)) {
                return true;
            } else {
                FileUtil.delete(pathname);
                return false;
            }
        });
    }


    /**
     * 确保库的搜索路径存在
     */
    private String ensureLibrarySearchPath(Context context) {
        // The parent of the cache directory is the app's data directory, so native libraries are
        // looked up in a "libs" folder beside it. The result of mkdirs is not checked, and the
        // path is returned either way.
        String parent = context.getCacheDir().getParent();
        File file = new File(parent, "libs");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }


    /**
     * Load plugin
     */
    private LoadResult<MiniAppPlugin> loadPlugin(LoadMiniAppContext loadMiniAppContext, MiniAppPackage miniAppPkg, ClassLoader parent, String librarySearchPath, IPluginEnv pluginEnv) {
        loadMiniAppContext.onProgress();
        final Context context = loadMiniAppContext.getContext();
        // 1. 打开apk，将其中的资源和dex取出来
        File pluginFile = miniAppPkg.getPluginFile();
        String absolutePath = pluginFile.getAbsolutePath();

        // 2. 从Apk文件创建Resources，并沿用宿主的DisplayMetrics
        final Resources resources;
        try {
            // AssetManager is created and given the archive path through reflection. Any failure
            // in this block is reported as ERROR_PLUGIN_RES.
            AssetManager assetManager = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assetManager, pluginFile.getAbsolutePath());

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Built with the host's display metrics and configuration so that plugin resources
            // resolve for the same screen and settings.
            resources = new Resources(assetManager, displayMetrics, context.getResources().getConfiguration());

            // The density fields are copied onto the new object's own metrics so that the plugin
            // scales dimensions the same way the host does.
            DisplayMetrics metrics = resources.getDisplayMetrics();
            metrics.density = displayMetrics.density;
            metrics.scaledDensity = displayMetrics.scaledDensity;
            metrics.densityDpi = displayMetrics.densityDpi;
        } catch (Exception e) {
            log.e(String.format("load %s resource error", miniAppPkg.getAppId()), e);
            return LoadResult.ERROR_PLUGIN_RES;
        }

        loadMiniAppContext.onProgress();
        // 3. 使用DexClassLoader加载Dex
        File dataDir = miniAppPkg.getLocalUnzipDir();

        String dexOutputDir = dataDir.getAbsolutePath();
        // Optimized dex goes into the unzip directory and native libraries come from the shared
        // libs path. With the host loader as parent, shared types such as IPlugin resolve to the
        // host's classes, which lets the instanceof check below succeed.
        ClassLoader classLoader = new DexClassLoader(absolutePath, dexOutputDir,
                librarySearchPath, parent);

        String entryPluginClass = miniAppPkg.getMainClass();
        try {
            Class<?> clazz = classLoader.loadClass(entryPluginClass);
            loadMiniAppContext.onProgress();
            // This call needs an accessible no-argument constructor. An instance that does not
            // implement IPlugin yields ERROR_PLUGIN_INSTANCE.
            Object obj = clazz.newInstance();
            if (obj instanceof IPlugin) {
                MiniAppPlugin miniAppPlugin = new MiniAppPlugin(miniAppPkg);
                miniAppPlugin.setPlugin((IPlugin) obj);
                miniAppPlugin.setResources(resources);
                miniAppPlugin.setPluginEnv(pluginEnv);
                // 加载成功
                return LoadResult.success(miniAppPlugin);
            } else {
                loadMiniAppContext.onProgress();
                return LoadResult.ERROR_PLUGIN_INSTANCE;
            }
        } catch (ClassNotFoundException e) {
            log.e(String.format("%s class not found '%s'", miniAppPkg.getAppId(), entryPluginClass), e);
            return LoadResult.ERROR_PLUGIN_CLASSNAME;
        } catch (IllegalAccessException e) {
            log.e(String.format("%s access error", miniAppPkg.getAppId()), e);
            return LoadResult.ERROR_PLUGIN_ACCESS;
        } catch (InstantiationException e) {
            log.e(String.format("%s instantiation error", miniAppPkg.getAppId()), e);
            return LoadResult.ERROR_PLUGIN_INSTANTIATION;
        } catch (Exception e) {
            // Any other exception, such as one thrown inside the plugin's constructor, falls
            // through to ERROR_UNKNOWN.
            log.e("unknown error", e);
        }
        return LoadResult.ERROR_UNKNOWN;
    }


    /**
     * run instance
     */
    private boolean doCBPluginRun(MiniAppPlugin plugin) {
        if (plugin == null) {
            return false;
        }

        IPlugin iPlugin = plugin.getPlugin();
        String rawData = plugin.getRawData();

        try {
            // The raw data is passed with empty strings and null as the remaining arguments, and
            // the returned id is stored on the plugin.
            String runInstanceId = iPlugin.runInstance(rawData, "", null, "");
            plugin.setRunInstanceId(runInstanceId);
            plugin.setState("running");
            return true;
        } catch (Exception e) {
            log.e("do callback runInstance error", e);
        }
        return false;
    }

    /**
     * class loaded
     */
    private boolean doCBPluginLoaded(MiniAppPlugin plugin) {
        if (plugin == null) {
            return false;
        }

        IPlugin iPlugin = plugin.getPlugin();
        MiniAppPackage miniAppPackage = plugin.getAppPackage();
        try {
            // If the plugin throws, the exception is logged and false is returned, which load
            // turns into ERROR_CALLBACK_LOADED.
            iPlugin.onPluginClassLoad(miniAppPackage.getAppId(), plugin.getPluginEnv());
            plugin.setState("codeloaded");
            return true;
        } catch (Exception e) {
            log.e("do callback class loaded error", e);
        }
        return false;
    }
}
