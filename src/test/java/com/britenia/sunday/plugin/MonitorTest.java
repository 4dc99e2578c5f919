/*
 * Checks the manager's reporting to the host. trace, error and onEvent reach the TestHost only
 * after a load gives the env. ResMonitor's counts are dumped as traces on the main looper, and
 * LoadMonitor keeps its failure count in the host's preferences.
 */
package com.britenia.sunday.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.britenia.sunday.plugin.utils.LoadMonitor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    @Test
    public void traceErrorAndEventsReachTheHostOnlyOnceItIsGiven() throws Exception {
        // Clears the env an earlier test's load left, so these early calls have no host and, per
        // the asserts below, are dropped.
        Field env = MyPlugin.class.getDeclaredField("pluginEnvObj");
        env.setAccessible(true);
        env.set(null, null);
        MyPlugin.trace("early");
        MyPlugin.error("early");
        new MyPlugin().onEvent("early", "");

        TestHost host = TestHost.load();
        MyPlugin.trace("t");
        // A null trace adds nothing to traces.
        MyPlugin.trace(null);
        MyPlugin.error("e");
        host.plugin.onEvent("ev", "args");

        assertEquals("[t, error e]", host.traces.toString());
        assertEquals("[event ev: args]", TestHost.log.toString());
    }

    @Test
    public void resMonitorDumpsItsCountsOnTheMainThreadEvery30Seconds() throws Exception {
        TestHost host = TestHost.load();
        ResMonitor.I.inc("a");
        ResMonitor.I.inc("a");
        ResMonitor.I.dec("a");
        ResMonitor.I.dec("b");
        ResMonitor.I.inc("");
        ResMonitor.I.set("c", 5);
        ResMonitor.I.set("d", 0);
        ResMonitor.I.set("e", 7);

        // The dump is posted to the main looper, so nothing is traced until it is idled.
        ResMonitor.I.scheduleDump();
        assertTrue(dumps(host).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        List<String> lines = dumps(host);
        assertEquals(2, lines.size());
        // The first dump line holds four "[" entries; the expected text uses a full-width colon.
        assertEquals(4, lines.get(0).split("\\[").length - 1);
        String all = String.join("", lines);
        assertTrue(all.contains("[a：1]") && all.contains("[b：-1]") && all.contains("[e：7]"));
        // Another 30 seconds brings a second dump of two lines, four in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(4, dumps(host).size());
    }

    @Test
    public void loadMonitorCountsFailedLoadsInTheHostsPreferences() throws Exception {
        TestHost host = TestHost.load();

        LoadMonitor.incFailed();
        LoadMonitor.incFailed();
        assertEquals(2, LoadMonitor.getFailedCount());
        // The count is stored under key_miniapp_load_fail_count in the miniapp_loader preferences.
        assertEquals(2, host.context.getSharedPreferences("miniapp_loader", Context.MODE_PRIVATE)
                .getInt("key_miniapp_load_fail_count", 0));
        LoadMonitor.clearFailedCount();
        assertEquals(0, LoadMonitor.getFailedCount());
    }

    private static List<String> dumps(TestHost host) {
        List<String> lines = new ArrayList<>();
        for (String trace : host.traces) {
            // Dump lines are the traces that start with "[".
            if (trace.startsWith("[")) {
                lines.add(trace);
            }
        }
        return lines;
    }
}
