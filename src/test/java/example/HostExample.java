/*
 * Drives the plug-in manager the way a host app would, under Robolectric, and prints every
 * command, reply, event and callback. run loads MyPlugin with a host environment, sends
 * registration, config, preload and start, and waits for the preload to end and for output to
 * stop. It then replays commands from a file one line at a time and shows the debug screen. print
 * stamps lastEvent, which the waits poll to judge when the plug-in has gone quiet.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.monday.R;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.MyPlugin;
import com.britenia.sunday.plugin.activity.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host app's part, run under Robolectric: loads the manager, sends config, preload and start,
 * then the commands of a file, and opens the debug screen.
 *
 * <pre>mvn -q test -Dtest=HostExample [-Dpreload=URL] [-Dcommands=FILE] [-Ddebug=true]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Time of the last printed line. It is volatile because the plug-in's threads print while the
     * test thread polls it.
     */
    private volatile long lastEvent = System.currentTimeMillis();
    /**
     * Set once the plug-in reports a success or failed event.
     */
    private volatile boolean preloadEnded;

    @Test
    public void run() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Registers one million blocks for the root path, all free and available, so free-space
        // checks on / find room.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        // With -Ddebug=true the debug flag goes into the global preferences before anything runs,
        // so the debug screen shows its switch.
        if (Boolean.getBoolean("debug")) {
            context.getSharedPreferences("app_cache_global", Context.MODE_PRIVATE).edit()
                    .putBoolean("app.debug.mode", true).commit();
        }

        final IPlugin hostApp = new HostApp();
        IPluginEnv env = new IPluginEnv() {
            public IPlugin getPluginHostApp() { return hostApp; }
            public String appVersionName() { return hostApp.version(); }
            public Context getHostContext() { return context; }
            // No proxy activity is offered, and every plug-in id gets the host context's
            // resources.
            public Class getProxyActivityClass(String proxyName) { return null; }
            public Resources getPluginResource(String pluginId) { return context.getResources(); }
            public void trace(String traceInfo) { print("trace: " + traceInfo); }
            public void error(String errorInfo) { print("error: " + errorInfo); }

            public boolean onEvent(String evName, String evArgs) {
                print("event " + evName + ": " + evArgs);
                // Either of these two event names ends the wait for the preload; other events are
                // only printed.
                preloadEnded |= evName.equals("success") || evName.equals("failed");
                return true;
            }
        };

        MyPlugin plugin = new MyPlugin();
        // The manager gets its environment before addRef, and the refId it returns is passed with
        // every later invoke.
        plugin.onPluginClassLoad("zlzp-pluginManager", env);
        String refId = plugin.addRef(new IPluginCallback() {
            public void call(String id, String args) {
                print("callback " + args);
            }
        });
        // Commands go in this order: register events; config, with the mini-app and manager-update
        // folders under the app's files dir; preload, from -Dpreload or an empty URL; then start.
        send(plugin, refId, "{\"func\":\"registerAllEvents\"}");
        send(plugin, refId, new JSONObject().put("func", "config").put("args", new JSONObject()
                .put("miniAppPath", context.getFilesDir() + "/miniapps")
                .put("managerUpdateDir", context.getFilesDir() + "/manager-update")).toString());
        send(plugin, refId, new JSONObject().put("func", "preload").put("args", new JSONObject()
                .put("preloadUrl", System.getProperty("preload", ""))).toString());
        send(plugin, refId, "{\"func\":\"start\"}");
        // Waits up to 60 s for the preload to end, then until output has been silent for a second.
        // A timeout doesn't fail the run.
        waitFor(60_000, () -> preloadEnded);
        waitForQuiet();

        String commands = System.getProperty("commands");
        if (commands != null) {
            // Each non-blank line of the file is sent as one command, with a wait for quiet after
            // each.
            for (String line : Files.readAllLines(Paths.get(commands))) {
                if (!line.trim().isEmpty()) {
                    send(plugin, refId, line);
                    waitForQuiet();
                }
            }
        }

        // The list is fetched through invoke directly, so only its reply is printed and not the
        // command.
        print("plugin list: " + plugin.invoke(refId, null, "{\"func\":\"getPluginList\"}"));
        showDebugScreen();
        // The plug-in is destroyed only after the debug screen has been shown.
        plugin.onPluginDestroy();
    }

    private void showDebugScreen() {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the main looper's pending work before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        Button back = screen.findViewById(R.id.return_page);
        Button gray = screen.findViewById(R.id.graySwitch);
        // The switch's label is printed only when the switch is visible.
        print("debug screen: [" + back.getText() + "]"
                + (gray.getVisibility() == View.VISIBLE ? " [" + gray.getText() + "]" : ""));
        ListView list = screen.findViewById(R.id.lv_plist);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            print("  " + text(row, R.id.index) + "  " + text(row, R.id.pluginId) + "  "
                    + text(row, R.id.pluginName) + "  " + text(row, R.id.pluginVersion));
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    /**
     * Prints the command with ">" and the synchronous reply with "<".
     */
    private void send(MyPlugin plugin, String refId, String command) {
        print("> " + command);
        print("< " + plugin.invoke(refId, null, command));
    }

    private void print(String line) {
        // Every print, from any thread, restarts the quiet timer.
        lastEvent = System.currentTimeMillis();
        System.out.println(line);
    }

    /** Waits until nothing has been printed for a second, 30 s at most. */
    private void waitForQuiet() throws InterruptedException {
        // Quiet means more than 1000 ms have passed since lastEvent.
        waitFor(30_000, () -> System.currentTimeMillis() - lastEvent > 1000);
    }

    private static void waitFor(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms until done is true or time runs out, and returns the same way in both
        // cases, so callers can't tell that a timeout happened.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** The host app as a plug-in: prints what it is asked, such as restartApp. */
    private class HostApp implements IPlugin {
        public void onPluginClassLoad(String pluginName, IPluginEnv pluginEnv) {}
        public void onPluginDestroy() {}
        public String runInstance(String params, String clientVersion, IPluginCallback callback, String refId) { return ""; }
        public void destroyInstance(String id) {}
        public String name() { return "host app"; }
        public String id() { return "host.app"; }
        public String version() { return "1.0"; }

        /**
         * Calls the enclosing test's print, so requests from the manager also reset the quiet
         * timer.
         */
        public String invoke(String refId, String viewPluginId, String args) {
            print("host app asked: " + args);
            return "";
        }
    }
}
