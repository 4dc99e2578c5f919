/*
 * Tests of HttpUrlSource against a loopback server that serves fixed bytes, echoes the request
 * method, and answers with redirects, including one that points to itself. A fresh server is
 * started before each test and stopped after it. The last test checks PluginInvokerBuilder, which
 * turns a function name and optional arguments into a JSON command string.
 */
package com.britenia.sunday.plugin.base.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.util.Pair;

import com.britenia.sunday.plugin.base.plugin.PluginInvokerBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlSourceTest {
    private static final byte[] DATA = {1, 2, 3, 4, 5};
    /**
     * Created fresh for each test in serve and stopped in stop.
     */
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // Port 0 picks a free port. No executor is set, so exchanges run on the thread the server
        // starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data", exchange -> {
            exchange.sendResponseHeaders(200, DATA.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(DATA);
            }
        });
        server.createContext("/method", exchange -> {
            // Echoes the method name as the body, so a test can see which method was sent.
            byte[] method = exchange.getRequestMethod().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, method.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(method);
            }
        });
        server.createContext("/moved", exchange -> redirect(exchange, url("/data")));
        // Redirects to itself without end, to test how endless redirects are handled.
        server.createContext("/loop", exchange -> redirect(exchange, url("/loop")));
        server.start();
    }

    private static void redirect(com.sun.net.httpserver.HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        // A length of -1 means no body is sent, so the exchange is closed here with no body stream
        // written.
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void readsTheSourceAndItsLengthFollowingRedirects() throws Exception {
        // length() alone, without open, is expected to give the size.
        assertEquals(5, new HttpUrlSource(url("/data")).length());

        // /moved redirects to /data, so the five data bytes arrive and length reports 5 after the
        // redirect.
        HttpUrlSource source = new HttpUrlSource(url("/moved"), "GET");
        source.open();
        byte[] buffer = new byte[16];
        assertEquals(5, source.read(buffer));
        assertArrayEquals(DATA, Arrays.copyOf(buffer, 5));
        assertEquals(5, source.length());
        source.close();
        // After close, a read throws IOException.
        assertThrows(IOException.class, () -> source.read(buffer));

        HttpUrlSource post = new HttpUrlSource(url("/method"), "POST");
        post.open();
        // The read count bounds the string, so only the echoed "POST" is decoded and not the rest
        // of the 16-byte buffer.
        assertEquals("POST", new String(buffer, 0, post.read(buffer), StandardCharsets.UTF_8));
        post.close();
    }

    @Test
    public void refusesEndlessRedirectsAndUnknownMethods() throws Exception {
        // An endless redirect chain makes open throw, while length reports Integer.MIN_VALUE
        // instead of throwing.
        assertThrows(IOException.class, () -> new HttpUrlSource(url("/loop")).open());
        assertEquals(Integer.MIN_VALUE, new HttpUrlSource(url("/loop")).length());

        // Method names are case-sensitive: a lower-case "get" and an empty name are refused at
        // construction with ProtocolException, while DELETE is accepted.
        assertThrows(ProtocolException.class, () -> new HttpUrlSource(url("/data"), "get"));
        assertThrows(ProtocolException.class, () -> new HttpUrlSource(url("/data"), ""));
        new HttpUrlSource(url("/data"), "DELETE");
    }

    @Test
    public void pluginInvokerBuilderPutsArgumentsUnderArgs() throws Exception {
        JSONObject plain = new JSONObject(PluginInvokerBuilder.buildInvokeArgs("restartApp"));
        assertEquals("restartApp", plain.getString("func"));
        // With no arguments, no args key is written.
        assertFalse(plain.has("args"));

        JSONObject pairs = new JSONObject(PluginInvokerBuilder.buildInvokeArgs("load",
                Pair.create("id", (Object) "a"), Pair.create("id", (Object) "b"), Pair.create("n", (Object) 2)));
        // Pairs with the same key overwrite each other, so the later "b" wins over "a".
        assertEquals("b", pairs.getJSONObject("args").getString("id"));
        assertEquals(2, pairs.getJSONObject("args").getInt("n"));

        Map<String, Object> map = new HashMap<>();
        map.put("url", "http://x");
        JSONObject mapped = new JSONObject(PluginInvokerBuilder.buildInvokeArgs("load", map));
        assertEquals("http://x", mapped.getJSONObject("args").getString("url"));
        // A null map is treated as no arguments.
        assertFalse(new JSONObject(PluginInvokerBuilder.buildInvokeArgs("load", (Map<String, Object>) null)).has("args"));
    }
}
