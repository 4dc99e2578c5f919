/*
 * Robolectric tests of the plug-in manager's debug screen: its list of loaded plug-ins, its back
 * button, and a debug-only switch that flips a cached config flag. Each test first loads the test
 * host through TestHost.load(). The third test runs the screen inside a plain host activity
 * instead of as its own activity, to check where its views and resources end up.
 */
package com.britenia.sunday.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.monday.R;
import com.britenia.sunday.plugin.TestHost;
import com.britenia.sunday.plugin.utils.CacheUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEachPluginAndBackCloses() throws Exception {
        TestHost.load();

        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = screen.findViewById(R.id.lv_plist);
        // Two plug-ins are expected: the manager itself and the host app.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The index column is 1-based: the first row shows "1" and the second "2".
        assertEquals("1", text(row, R.id.index));
        String id = text(row, R.id.pluginId);
        // The order of the two rows isn't fixed, so row 0 may hold either id. Its version is then
        // checked against that id: 1.0 for host.app, 1.1.5 for the manager.
        assertTrue(id.equals("zlzp-pluginManager") || id.equals("host.app"));
        assertEquals(id.equals("host.app") ? "1.0" : "1.1.5", text(row, R.id.pluginVersion));
        assertEquals("2", text(list.getAdapter().getView(1, null, list), R.id.index));
        // Without debug mode in the preferences the switch is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.graySwitch).getVisibility());

        screen.findViewById(R.id.return_page).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inDebugModeTheGraySwitchFlipsTheConfigAndRestartsTheHost() throws Exception {
        TestHost host = TestHost.load();
        host.config();
        // A file placed under miniapps/a/1.0 lets the test check that the first click deletes
        // downloaded packages.
        File downloaded = new File(host.context.getFilesDir(), "miniapps/a/1.0/a.zip");
        downloaded.getParentFile().mkdirs();
        assertTrue(downloaded.createNewFile());
        // Debug mode has to be in the host's global preferences before the activity is built,
        // because the switch's visibility is checked right after setup.
        host.context.getSharedPreferences("app_cache_global", Context.MODE_PRIVATE).edit()
                .putBoolean("app.debug.mode", true).commit();

        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button gray = screen.findViewById(R.id.graySwitch);
        assertEquals(View.VISIBLE, gray.getVisibility());
        assertEquals("开启灰度功能", gray.getText().toString());

        // The first click is expected to store "enabled", change the label, delete the downloaded
        // file, and make restartApp the first call to the host.
        gray.performClick();

        assertEquals("enabled", CacheUtils.getCacheAsString("enableGrayPluginConfig"));
        assertEquals("关闭灰度功能", gray.getText().toString());
        assertFalse(downloaded.exists());
        assertEquals("restartApp", new JSONObject(host.hostInvokes.get(0)).getString("func"));

        // A second click turns the flag back to "disabled" and restores the first label.
        gray.performClick();
        assertEquals("disabled", CacheUtils.getCacheAsString("enableGrayPluginConfig"));
        assertEquals("开启灰度功能", gray.getText().toString());
    }

    @Test
    public void hostedItShowsInTheHostActivityWithThePluginsResources() throws Exception {
        TestHost host = TestHost.load();
        Activity hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity screen = new MainActivity();

        // The cast picks the attach overload that takes Object, so the screen lives inside
        // hostActivity rather than as an activity of its own.
        screen.attach((Object) hostActivity);
        screen.onCreate(null);

        ListView list = hostActivity.findViewById(R.id.lv_plist);
        assertEquals(2, list.getAdapter().getCount());
        // The screen's resources must be the very instance the host hands out for the manager's
        // id.
        assertSame(host.getPluginResource("zlzp-pluginManager"), screen.getResources());
        // Back finishes the host activity, since that is where the screen lives.
        hostActivity.findViewById(R.id.return_page).performClick();
        assertTrue(hostActivity.isFinishing());
    }

    /**
     * Reads a TextView's text from a list row by view id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
