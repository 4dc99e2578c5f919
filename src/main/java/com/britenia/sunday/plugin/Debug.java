/*
 * Finds every class in the host package that implements IPlugin, creates each concrete one, loads
 * and starts it, and registers it with MiniAppManager as a running debug mini app. A static
 * AtomicBoolean lets only the first call do this work; every later call returns at once.
 */
package com.britenia.sunday.plugin;

import android.content.Context;
import android.util.Log;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.entity.MiniApp;
import com.britenia.sunday.plugin.utils.SystemUtils;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Debug {
    private static final String TAG = "PluginDebug";
    private static AtomicBoolean registeredLocalPlugin = new AtomicBoolean(false);

    private Debug() throws IllegalAccessException {
        throw new IllegalAccessException("不能被实例化");
    }

    /**
     * 将宿主包内的本地插件注册为调试用小程序
     */
    public static void registerLocalMiniApps() {
        // getAndSet flips the flag atomically, so only one caller gets past here even when calls
        // race. The flag is never reset, so a scan that finds nothing is not retried.
        if (registeredLocalPlugin.getAndSet(true)) {
            return;
        }

        IPluginEnv pluginEnv = MyPlugin.i().getPluginEnvObj();
        Context context = pluginEnv.getHostContext();
        List<Class> plugins = SystemUtils.getAllClassesByInterface(context, IPlugin.class);
        if ((plugins == null) || (plugins.size() == 0)) {
            Log.i(TAG, "package not contains plugin.");
            return;
        }

        IPlugin hostApp = pluginEnv.getPluginHostApp();
        // The host app and this plugin's own MyPlugin are dropped so neither is registered as a
        // debug mini app. remove(Object) leaves the list unchanged if the class is not in it.
        plugins.remove(hostApp.getClass());
        plugins.remove(MyPlugin.class);

        int size = plugins.size();
        for (int i = 0; i < size; i++) {
            Class pluginClz = plugins.get(i);
            // newInstance cannot create interfaces or abstract classes, so they are skipped before
            // the attempt.
            if (pluginClz.isInterface() || Modifier.isAbstract(pluginClz.getModifiers())) {
                Log.i(TAG, "skip interface or abstract class.");
                continue;
            }

            try {
                // This needs an accessible no-argument constructor. Any failure from here on is
                // caught below, so only this class is skipped and the loop goes on.
                Object plugin = pluginClz.newInstance();
                if (plugin instanceof IPlugin) {
                    ((IPlugin) plugin).onPluginClassLoad("", MiniAppManager.I.getPluginEnv());
                    // The mini app uses the host context and the host's resources and is marked
                    // RUNNING straight away, with no download or unpack state.
                    MiniApp app = new MiniApp();
                    app.setAppId(((IPlugin) plugin).id());
                    app.setContext(context);
                    app.setVersion(((IPlugin) plugin).version());
                    app.setName(((IPlugin) plugin).name());
                    app.setPlugin((IPlugin) plugin);
                    app.setState(MiniAppState.RUNNING);
                    app.setPluginResources(context.getResources());

                    ((IPlugin) plugin).runInstance("", "", null, "");
                    // The app is added only after runInstance returns; if runInstance throws, it
                    // is not registered.
                    MiniAppManager.I.addMiniAppForDebug(app);
                }

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
