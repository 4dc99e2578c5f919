/*
 * Runs a loopback HTTP server for tests that answers each GET with the bytes registered under the
 * request path. Tests register content with put, putList or putApp, build absolute addresses with
 * url, and call close when done. Content can be added or removed while the server runs, because
 * the handler reads the shared map on its executor threads.
 */
package com.britenia.sunday.plugin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static file server on 127.0.0.1 for the tests' preload lists and mini-app packages; a path
 * without content answers 500.
 */
public class TestServer implements AutoCloseable {
    /**
     * Keyed by the request path alone, without any query string. It is a concurrent map because
     * handler threads read it while the test thread writes it.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, so several servers don't clash, and url() reads
        // the real port back. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets requests overlap, for example one download starting while another is
        // still being read.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, so a path with no content gets a bare 500 and the
            // write block below is skipped.
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closes the exchange in both cases; for the 500 answer this is the only close.
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void put(String path, byte[] content) {
        files.put(path, content);
    }

    public void remove(String path) {
        files.remove(path);
    }

    /** Serves a preload list {"data": [apps]} at path. */
    public void putList(String path, JSONObject... apps) {
        try {
            // Wraps the apps in one JSON object under "data" and encodes it as UTF-8; with no apps
            // the list is empty.
            put(path, new JSONObject().put("data", new JSONArray(java.util.Arrays.asList(apps)))
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked and the varargs signature
            // needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Serves a package of the app at "/appId.zip" and returns its entry for a preload list. */
    public JSONObject putApp(String appId, String ctrlFlags) throws Exception {
        // The returned entry's location is the bare path, not a full address.
        put("/" + appId + ".zip", pack(appId));
        return new JSONObject().put("appId", appId).put("name", appId).put("version", "1.0")
                .put("location", "/" + appId + ".zip").put("ctrlFlags", ctrlFlags)
                .put("rawData", "raw-" + appId);
    }

    /** A mini-app package: app.json naming TestMiniApp, and android/plugin.apk. */
    public static byte[] pack(String appId) throws Exception {
        return pack(appId, TestMiniApp.class.getName());
    }

    /** A mini-app package whose app.json names pluginClass. */
    public static byte[] pack(String appId, String pluginClass) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // With a null appId no app.json is written, which gives a package without its
            // manifest.
            if (appId != null) {
                zip.putNextEntry(new ZipEntry("app.json"));
                zip.write(new JSONObject().put("appId", appId).put("version", "1.0").put("name", appId)
                        .put("pluginClass", pluginClass).put("caps", "android")
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            // The apk entry is written whether or not app.json is, with three fixed bytes as its
            // content.
            zip.putNextEntry(new ZipEntry("android/plugin.apk"));
            zip.write(new byte[] {1, 2, 3});
        }
        // Read only after the try block has closed the zip stream, because closing writes the
        // archive's central directory into the buffer.
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
