/*
 * Covers the manager from config through preload to start. It checks which list apps load or run
 * before the success event and which after it, and how start answers missing or failing inputs. It
 * also covers the restart request when a forced download is cancelled, rolling back an app that
 * keeps failing, the manager's own update package, and lists read from the host's assets. Tests
 * that expect no success event call config, preload and start by hand, since TestHost.start waits
 * for success or failed.
 */
package com.britenia.sunday.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liulishuo.okdownload.OkDownload;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * config, preload and start: the preload list, forceSyncStart and background apps, the manager's
 * self-update.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerStartTest {

    @Test
    public void startLoadsForceSyncAppsBeforeSuccessAndTheRestInTheBackground() throws Exception {
        try (TestServer server = new TestServer()) {
            // sync carries forceSyncStart, bg carries run, and lazy carries neither.
            server.putList("/list.json", server.putApp("sync", "forceSyncStart"), server.putApp("bg", "run"),
                    server.putApp("lazy", ""));
            TestHost host = TestHost.load();
            TestHost.Ref ref = new TestHost.Ref();
            String refId = host.plugin.addRef(ref);

            host.start(refId, server.url("/list.json"));

            // TestHost.start already waited, so success is in the log; sync must have run before
            // it.
            assertTrue(TestHost.indexOf("event success") >= 0);
            assertTrue(TestHost.indexOf("sync run raw-sync") >= 0);
            assertTrue(TestHost.indexOf("sync run") < TestHost.indexOf("event success"));
            TestHost.await("pluginListLoadFinished", () -> ref.named("pluginListLoadFinished").size() == 1);
            // bg runs only after success, in the background, while lazy is loaded but never run.
            assertTrue(TestHost.indexOf("bg run raw-bg") > TestHost.indexOf("event success"));
            assertEquals(-1, TestHost.indexOf("lazy run"));
            assertEquals("running", host.state("sync"));
            assertEquals("running", host.state("bg"));
            assertEquals("codeloaded", host.state("lazy"));
            // Each of the three apps gives one pluginLoadStart and one pluginLoadFinished, and the
            // list event counts 3 finished tasks.
            assertEquals(3, ref.named("pluginLoadStart").size());
            assertEquals(3, ref.named("pluginLoadFinished").size());
            assertEquals(3, ref.named("pluginListLoadFinished").get(0).getInt("finishedTasks"));
            assertTrue(ref.named("pluginLoadFailed").isEmpty());
        }
    }

    @Test
    public void startAnswersEachMissingOrFailingInput() throws Exception {
        TestHost host = TestHost.load();
        // start before config is refused, and so is a config without managerUpdateDir.
        assertEquals("ERROR", host.invoke(null, "start", null));
        assertEquals("ERROR", host.invoke(null, "config", new JSONObject().put("miniAppPath", "/tmp/x")));

        host.start(null, "");
        assertTrue(TestHost.log.contains("event success: preload url is empty."));

        try (TestServer server = new TestServer()) {
            // A fresh load before each case clears the log of the previous one.
            host = TestHost.load();
            // A list url that the server does not serve ends in failed with no success.
            host.start(null, server.url("/missing.json"));
            assertTrue(TestHost.indexOf("event failed") >= 0);
            assertEquals(-1, TestHost.indexOf("event success"));

            // A list of {} is also expected to end in failed.
            server.put("/nodata.json", "{}".getBytes(StandardCharsets.UTF_8));
            host = TestHost.load();
            host.start(null, server.url("/nodata.json"));
            assertTrue(TestHost.indexOf("event failed") >= 0);
        }
    }

    @Test
    public void aForceSyncAppWhoseDownloadIsCancelledAsksTheHostToRestart() throws Exception {
        try (TestServer server = new TestServer();
             ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.putList("/list.json", new JSONObject().put("appId", "stalled").put("version", "1.0")
                    .put("location", "http://127.0.0.1:" + stalled.getLocalPort() + "/stalled.zip")
                    .put("ctrlFlags", "forceSyncStart"));
            TestHost host = TestHost.load();
            host.config();
            host.invoke(null, "preload", new JSONObject().put("preloadUrl", server.url("/list.json")));
            host.invoke(null, "start", null);
            // Bounds accept so a download that never connects fails the test instead of hanging.
            stalled.setSoTimeout(20_000);

            try (Socket download = stalled.accept()) {
                // Cancelling only after the connection arrives makes sure the download had
                // started.
                OkDownload.with().downloadDispatcher().cancelAll();
                TestHost.await("restartApp", () -> TestHost.indexOf("event restartApp") >= 0);
            }
        }
    }

    @Test
    public void anAppThatKeepsFailingRollsBackToTheLastVersionThatRan() throws Exception {
        try (TestServer server = new TestServer()) {
            server.putList("/list.json", server.putApp("rb", "run"));
            TestHost first = TestHost.load();
            first.start(null, server.url("/list.json"));
            TestHost.await("1.0 running", () -> "running".equals(first.state("rb")));

            // Version 2.0 is packed naming java.lang.Object as its class, and its load is expected
            // to fail.
            server.put("/rb2.zip", TestServer.pack("rb", Object.class.getName()));
            server.putList("/list.json", server.putApp("rb", "run").put("version", "2.0").put("location", "/rb2.zip"));
            // Each round reloads the manager through TestHost.load, so the failure count that
            // decides round 5 must outlive those resets.
            for (int round = 1; round <= 5; round++) {
                TestHost host = TestHost.load();
                TestHost.Ref ref = new TestHost.Ref();
                host.start(host.plugin.addRef(ref), server.url("/list.json"));
                TestHost.await("rb loaded or failed", () -> ref.named("pluginLoadFinished").size()
                        + ref.named("pluginLoadFailed").size() > 0);
                // past three failures of 2.0, the fifth load goes back to 1.0
                assertEquals(round < 5 ? "soft_error" : "running", host.state("rb"));
            }
            // The rollback ran the 1.0 package and the list reports version 1.0.
            assertTrue(TestHost.indexOf("rb run raw-rb") >= 0);
            assertTrue(MiniAppManager.I.getPluginList().contains("\"id\":\"rb\",\"name\":\"rb\",\"version\":\"1.0\""));
        }
    }

    @Test
    public void aListNamingTheManagerAtAnotherVersionDownloadsTheUpdate() throws Exception {
        try (TestServer server = new TestServer()) {
            // The manager's own id at version 2.0, while the loaded manager is 1.1.5.
            byte[] update = TestServer.pack("zlzp-pluginManager");
            server.put("/manager.zip", update);
            JSONObject manager = new JSONObject().put("appId", "zlzp-pluginManager").put("version", "2.0")
                    .put("location", "/manager.zip");
            server.putList("/list.json", manager);
            TestHost host = TestHost.load();

            host.start(null, server.url("/list.json"));

            // The update lands as manager_update.zip under the managerUpdateDir from config, byte
            // for byte, and without forceSpecialVersion no restart is asked.
            File zip = new File(host.context.getFilesDir(), "update/manager_update.zip");
            assertArrayEquals(update, Files.readAllBytes(zip.toPath()));
            assertEquals(-1, TestHost.indexOf("event restartApp"));

            // Adds forceSpecialVersion to the same manager entry; now a restart is asked and start
            // never reports success.
            server.putList("/list.json", manager.put("ctrlFlags", "forceSpecialVersion"));
            host = TestHost.load();
            host.config();
            host.invoke(null, "preload", new JSONObject().put("preloadUrl", server.url("/list.json")));
            host.invoke(null, "start", null);
            TestHost.await("restartApp", () -> TestHost.indexOf("event restartApp") >= 0);
            assertFalse(TestHost.indexOf("event success") >= 0);
        }
    }

    @Test
    public void aListFromTheHostsAssetsLoadsItsPackageFromTheAssets() throws Exception {
        TestHost host = TestHost.load();

        host.start(null, "assets://preload.json");

        assertTrue(TestHost.indexOf("event success") >= 0);
        assertTrue(TestHost.indexOf("asset.app run") >= 0);
        assertEquals("running", host.state("asset.app"));
    }
}
