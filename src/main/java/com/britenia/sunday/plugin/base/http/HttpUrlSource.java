/*
 * Reads one HTTP or HTTPS resource through HttpURLConnection, following up to five 301/302/303
 * redirects, and exposes the body as a buffered stream along with its Content-Length. open() must
 * run before read() or getInputStream(), which throw while no stream is held. close() releases
 * both the connection and the stream. length() reuses the value stored by open(), or makes its own
 * short connection when the stored value is still Integer.MIN_VALUE. The SourceInfo instance holds
 * the url, method and length shared by all of these.
 */
package com.britenia.sunday.plugin.base.http;

import android.text.TextUtils;
import android.util.Log;

import com.britenia.sunday.plugin.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpUrlSource implements Closeable {
    private static final String TAG = "HttpUrlSource";
    /**
     * Allowed methods for the two-argument constructor; matching is exact and case-sensitive, so
     * "get" is rejected.
     */
    private static final String[] methods = {"GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE"};
    /**
     * 64 * 1024 = 65536 bytes of buffering around the response stream.
     */
    static final int DEFAULT_BUFFER_SIZE = 64 * 1024;
    /**
     * The check runs after each increment, so the sixth redirect throws and at most five are
     * followed.
     */
    private static final int MAX_REDIRECTS = 5;

    private final SourceInfo sourceInfo;
    private HttpURLConnection connection;
    private InputStream inputStream;

    /**
     * Defaults to GET with no method check.
     */
    public HttpUrlSource(String url) {
        this.sourceInfo = new SourceInfo(url, "GET");
    }

    /**
     * Null, empty or unlisted methods fail here with ProtocolException.
     */
    public HttpUrlSource(String url, String method) throws ProtocolException {
        if (!isValidRequestMethod(method)) {
            throw new ProtocolException("Invalid HTTP method: " + method);
        }
        this.sourceInfo = new SourceInfo(url, method);
    }

    public String getUrl() {
        return sourceInfo.url;
    }

    /**
     * Probes only while the length equals Integer.MIN_VALUE. A failed probe swallows its error and
     * leaves that value, so the next call probes again. A response with no Content-Length stores
     * -1.
     */
    public synchronized long length() {
        if (sourceInfo.length == Integer.MIN_VALUE) {
            fetchContentInfo();
        }
        return sourceInfo.length;
    }

    /**
     * Uses 15 s connect and read timeouts. openConnection has already sent the request and
     * resolved redirects. HttpURLConnection.getInputStream throws for 4xx/5xx statuses, so the
     * length is updated only after a readable response.
     */
    public void open() throws IOException {
        connection = openConnection(15 * 1000);
        inputStream = new BufferedInputStream(connection.getInputStream(), DEFAULT_BUFFER_SIZE);
        long length = readSourceAvailableBytes(connection, connection.getResponseCode());
        sourceInfo.setLength(length);
    }

    /**
     * Safe to call repeatedly: fields are nulled, and errors from disconnect are ignored, so later
     * reads report an absent connection.
     */
    public void close() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                // nothing
            }
            connection = null;
        }
        FileUtils.closeQuietly(inputStream);
        inputStream = null;
    }

    public InputStream getInputStream() throws IOException {
        if(inputStream == null) {
            throw new IOException("Error reading data from " + sourceInfo.url + ": connection is absent!");
        }
        return inputStream;
    }

    /**
     * Returns the byte count or -1 at end of stream, per the InputStream contract; failures are
     * logged and rethrown.
     */
    public int read(byte[] buffer) throws IOException {
        if (inputStream == null) {
            throw new IOException("Error reading data from " + sourceInfo.url + ": connection is absent!");
        }
        try {
            return inputStream.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            Log.w(TAG, "Error reading data from " + sourceInfo.url, e);
            throw e;
        }
    }

    private long readSourceAvailableBytes(HttpURLConnection connection, int responseCode) throws IOException {
        long contentLength = getContentLength(connection);
        // Only a 200 response gives the full body size; for example, a 206 partial response keeps
        // the length already stored.
        return responseCode == HttpURLConnection.HTTP_OK ? contentLength : sourceInfo.length;
    }

    /**
     * Uses its own 10 s connection with the source's method, closed in finally; an IOException
     * leaves the stored length unchanged.
     */
    private void fetchContentInfo() {
        Log.d(TAG, "Read content info from " + getUrl());
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openConnection(10000);
            long length = getContentLength(urlConnection);
            sourceInfo.setLength(length);
        } catch (IOException e) {
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private long getContentLength(HttpURLConnection connection) {
        String contentLengthValue = connection.getHeaderField("Content-Length");
        // A missing header gives -1; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        return contentLengthValue == null ? -1 : Long.parseLong(contentLengthValue);
    }

    /**
     * Each pass opens a fresh connection to the current url. Example: 302, 302, then 200 gives
     * redirectCount 2 and returns the third connection. Statuses other than 301/302/303, including
     * 307 and 308, are returned unchanged.
     */
    private HttpURLConnection openConnection(int timeout) throws IOException {
        String url = getUrl();
        HttpURLConnection connection;

        boolean redirected;

        int redirectCount = 0;

        do {
            Log.d(TAG, "Open connection: " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(getSSLSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
            connection.setRequestMethod(sourceInfo.method);
            // A timeout of zero or less leaves the connection's own defaults.
            if (timeout > 0) {
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
            }

            // getResponseCode sends the request, so the method and timeouts must be set before
            // this line.
            int code = connection.getResponseCode();

            redirected = code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER;
            if (redirected) {
                url = connection.getHeaderField("Location");
                redirectCount++;
                connection.disconnect();
            }
            if (redirectCount > MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + redirectCount);
            }
        } while (redirected);

        return connection;
    }

    /**
     * Captured once when the class loads and shared by every HTTPS connection.
     */
    private static HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    private static boolean isValidRequestMethod(String method) {
        if (TextUtils.isEmpty(method)) { return false; }

        for (int i = 0; i < methods.length; i++) {
            if (methods[i].equals(method)) { return true; }
        }

        return false;
    }

    /**
     * Builds a new TLS context per call; null key and trust managers select the platform defaults,
     * and any setup failure surfaces as an unchecked RuntimeException.
     */
    private static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            sslContext.init(null,
                    null,
                    new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
