/*
 * Drives the manager's commands through TestHost.invoke against a local TestServer. Each test
 * checks the string a command returns, the state queryPluginState reports, and the events each
 * TestHost.Ref callback records. Each test starts from TestHost.load, which resets the manager's
 * statics. Config, preload and start go first because the commands are checked once the manager is
 * ready. Loads finish on other threads, so results are polled with TestHost.await rather than read
 * at once.
 */
package com.britenia.sunday.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.britenia.plugin.core.IPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The manager's commands once it is ready, and its events to refs.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerCommandsTest {

    @Test
    public void loadPluginFromUrlAndFromIdLoadOneAppAndReportIt() throws Exception {
        try (TestServer server = new TestServer()) {
            server.putApp("u", "");
            server.putApp("i", "");
            // A package packed with null; loading it is expected to fail with errCode UZ_200 and
            // leave the app in soft_error.
            server.put("/bad.zip", TestServer.pack(null));
            TestHost host = TestHost.load();
            TestHost.Ref ref = new TestHost.Ref();
            String refId = host.plugin.addRef(ref);
            // An empty preload url still ends in the success event, so the manager is ready with
            // no list apps.
            host.start(refId, "");

            String task = host.invoke(refId, "loadPluginFromURL",
                    new JSONObject().put("url", server.url("/u.zip")).put("ctrlFlags", "run"));
            // A task id is returned at once; the same id later comes back as taskId in
            // pluginLoadFinished.
            assertNotEquals("ERROR", task);
            TestHost.await("u loaded", () -> ref.named("pluginLoadFinished").size() == 1);
            assertEquals(task, ref.named("pluginLoadFinished").get(0).getString("taskId"));
            assertEquals("running", host.state("u"));
            assertTrue(TestHost.indexOf("u run") >= 0);
            // Without a url the command answers ERROR synchronously.
            assertEquals("ERROR", host.invoke(refId, "loadPluginFromURL", new JSONObject()));

            assertNotEquals("ERROR", host.invoke(refId, "loadPluginFromId",
                    new JSONObject().put("id", "i").put("url", server.url("/i.zip"))));
            TestHost.await("i loaded", () -> ref.named("pluginLoadFinished").size() == 2);
            // Loaded by id with no ctrlFlags, the app stops at codeloaded rather than running.
            assertEquals("codeloaded", host.state("i"));
            // An id the manager does not know, given with no url, cannot be loaded.
            assertEquals("ERROR", host.invoke(refId, "loadPluginFromId", new JSONObject().put("id", "x")));

            host.invoke(refId, "loadPluginFromId", new JSONObject().put("id", "bad").put("url", server.url("/bad.zip")));
            TestHost.await("bad failed", () -> ref.named("pluginLoadFailed").size() == 1);
            JSONObject failed = ref.named("pluginLoadFailed").get(0);
            assertEquals("bad", failed.getString("appId"));
            assertEquals("UZ_200", failed.getString("errCode"));
            assertEquals("soft_error", host.state("bad"));

            // The codeloaded app cannot be removed but the failed one can, after which it is no
            // longer known.
            assertEquals("ERROR", host.invoke(refId, "removePlugin", new JSONObject().put("pluginId", "i")));
            assertEquals("SUCCESS", host.invoke(refId, "removePlugin", new JSONObject().put("pluginId", "bad")));
            assertEquals("not found", host.state("bad"));
            JSONArray list = new JSONArray(host.invoke(refId, "getPluginList", null));
            // Four entries: the manager and host.app that every load lists, plus u and i; bad was
            // removed.
            assertEquals(4, list.length());
        }
    }

    @Test
    public void forceSyncLoadsTheNewListAndFallsBackToTheCachedOne() throws Exception {
        try (TestServer server = new TestServer()) {
            server.putList("/list.json", server.putApp("a", ""));
            TestHost host = TestHost.load();
            host.start(null, server.url("/list.json"));
            TestHost.await("a loaded", () -> "codeloaded".equals(host.state("a")));

            server.putList("/list.json", server.putApp("a", ""), server.putApp("b", ""));
            assertNotEquals("ERROR", forceSync(host, server, true));
            TestHost.await("b loaded", () -> "codeloaded".equals(host.state("b")));

            // With the list gone the fetch fails; useCacheIfApiError true lets the sync fall back
            // to the list cached earlier and still report success.
            server.remove("/list.json");
            // Cleared so indexOf only finds events of this sync.
            TestHost.log.clear();
            forceSync(host, server, true);
            // Waits until queryPluginState of a stops answering ERROR.
            TestHost.await("ready", () -> !"ERROR".equals(host.state("a")));
            assertTrue(TestHost.indexOf("event success") >= 0);

            // Without the cache the sync fails, yet a is expected to end at codeloaded again.
            forceSync(host, server, false);
            TestHost.await("failed", () -> TestHost.indexOf("event failed") >= 0);
            TestHost.await("ready again", () -> "codeloaded".equals(host.state("a")));
        }
    }

    @Test
    public void aRefGetsItsOwnAppsEventsOrAllOnceRegisteredAndNoneOnceReleased() throws Exception {
        try (TestServer server = new TestServer()) {
            server.putApp("x", "");
            TestHost host = TestHost.load();
            TestHost.Ref own = new TestHost.Ref();
            TestHost.Ref other = new TestHost.Ref();
            TestHost.Ref all = new TestHost.Ref();
            TestHost.Ref released = new TestHost.Ref();
            String ownId = host.plugin.addRef(own);
            host.plugin.addRef(other);
            // registerAllEvents is answered SUCCESS for a live ref.
            assertEquals("SUCCESS", host.invoke(host.plugin.addRef(all), "registerAllEvents", null));
            String releasedId = host.plugin.addRef(released);
            host.invoke(releasedId, "registerAllEvents", null);
            host.plugin.releaseRef(releasedId);
            // A released ref id is no longer accepted.
            assertEquals("ERROR", host.invoke(releasedId, "registerAllEvents", null));
            host.start(ownId, "");

            // Loaded through ownId, so own receives x's events; all receives them too, while other
            // and released receive none.
            host.invoke(ownId, "loadPluginFromId", new JSONObject().put("id", "x").put("url", server.url("/x.zip")));
            TestHost.await("x loaded", () -> own.named("pluginLoadFinished").size() == 1);

            assertEquals(1, all.named("pluginLoadFinished").size());
            assertTrue(other.calls.isEmpty());
            assertTrue(released.calls.isEmpty());
        }
    }

    @Test
    public void findPluginsLoadOnDemandAndDestroyStopsEveryApp() throws Exception {
        try (TestServer server = new TestServer()) {
            server.putList("/list.json", server.putApp("r", "run"), server.putApp("dl", "download"));
            TestHost host = TestHost.load();
            host.start(null, server.url("/list.json"));
            TestHost.await("r running", () -> "running".equals(host.state("r")));
            TestHost.await("dl downloaded", () -> "downloaded".equals(host.state("dl")));

            assertNotNull(host.plugin.findPluginById("r"));
            assertNull(host.plugin.findPluginById("dl"));
            assertNull(host.plugin.findPluginAndLoad("nothing"));
            // dl was only downloaded, so findPluginById gives null until findPluginAndLoad loads
            // it; the loaded object is then the one findPluginById returns.
            IPlugin loaded = host.plugin.findPluginAndLoad("dl");
            assertTrue(loaded instanceof TestMiniApp);
            assertSame(loaded, host.plugin.findPluginById("dl"));
            assertEquals("codeloaded", host.state("dl"));

            // Destroying the manager destroys r's running instance, whose id "r-instance" comes
            // from TestMiniApp.runInstance, then each app, and empties the plug-in list.
            host.plugin.onPluginDestroy();

            assertTrue(TestHost.log.contains("r destroyInstance r-instance"));
            assertTrue(TestHost.log.contains("r destroy"));
            assertTrue(TestHost.log.contains("dl destroy"));
            assertEquals("[]", MiniAppManager.I.getPluginList());
        }
    }

    /**
     * Forces a sync of /list.json; useCache sets useCacheIfApiError.
     */
    private static String forceSync(TestHost host, TestServer server, boolean useCache) throws Exception {
        return host.invoke(null, "forceSyncPluginsFromURL",
                new JSONObject().put("url", server.url("/list.json")).put("useCacheIfApiError", useCache));
    }
}
