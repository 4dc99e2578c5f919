/*
 * Checks the list the manager reports right after the host loads it, with no config or start.
 */
package com.britenia.sunday.plugin;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyPluginTest {

    @Test
    public void loadListsTheManagerAndTheHostApp() throws Exception {
        TestHost host = TestHost.load();

        JSONArray list = new JSONArray(host.invoke(null, "getPluginList", null));

        // Two entries: the manager at 1.1.5 and host.app from TestHost.getPluginHostApp, both
        // running.
        assertEquals(2, list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject app = list.getJSONObject(i);
            // Any entry that is not the manager must be the host app.
            if (app.getString("id").equals("zlzp-pluginManager")) {
                assertEquals("1.1.5", app.getString("version"));
            } else {
                assertEquals("host.app", app.getString("id"));
            }
            assertEquals("running", app.getString("state"));
        }
    }
}
