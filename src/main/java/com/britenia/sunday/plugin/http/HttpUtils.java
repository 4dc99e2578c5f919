/*
 * Runs simple HTTP requests off the calling thread: HttpTask is a fluent builder that creates an
 * HttpRequest and submits it to a two-thread pool. The request runs synchronously there, and each
 * result is re-posted to either the main looper or a dedicated HandlerThread. Callers therefore
 * never receive callbacks on a pool thread. HTTPS connections use a socket factory built from the
 * platform's default trust manager, together with the default hostname verifier. All of these
 * handlers, the pool and the TLS objects are static and are created once when the class
 * initialises.
 */
package com.britenia.sunday.plugin.http;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtils {

    public static final String TAG = "HttpUtils";
    private static final boolean DEBUG = true;
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static Handler workerHandler = null;
    /**
     * Two pool threads carry out the blocking network calls, so a third request waits until one of
     * them is free.
     */
    private static ExecutorService service = Executors.newFixedThreadPool(2);

    private static HostnameVerifier hostnameVerifier;
    private static X509TrustManager trustManager;
    private static SSLSocketFactory sslSocketFactory;

    static {
        // getLooper waits until the looper thread is running, so workerHandler is set before
        // any request can post to it.
        HandlerThread workerThread = new HandlerThread(TAG);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // If getTrustManager throws here, the exception escapes the static initialiser and class
        // initialisation fails.
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        sslSocketFactory = getSSLSocketFactory();
        trustManager = getTrustManager();
    }

    // The platform's default trust manager, so server certificates are actually checked
    private static X509TrustManager getTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the system's installed CA
            // certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // This is reached only if the factory gives no X509TrustManager at all.
        throw new IllegalStateException("No X509TrustManager available");
    }

    private static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // A null key-manager array means no client certificate is offered during the
            // handshake.
            sslContext.init(null, new TrustManager[]{getTrustManager()}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static HttpTask newTask() {
        return new HttpTask();
    }

    private static void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    private static void runOnWorkerThread(Runnable runnable) {
        workerHandler.post(runnable);
    }

    public static class HttpTask {

        private static final String METHOD_GET = "GET";
        private static final String METHOD_POST = "POST";
        private String url;
        private String method = METHOD_GET;
        /**
         * The default is false, so results arrive on the worker HandlerThread unless main-thread
         * delivery is asked for.
         */
        private boolean callbackOnMainThread = false;
        private Integer connectTimeout = null;
        private Integer readTimeout = null;

        private HttpTask() {
        }

        public HttpTask get() {
            return this;
        }

        public HttpTask url(String url) {
            this.url = url;
            return this;
        }

        public HttpTask callBackOnMainThread(boolean callBackOnMainThread) {
            this.callbackOnMainThread = callBackOnMainThread;
            return this;
        }

        public HttpTask connectTimeout(int connectTimeout) {
            // Values below 3000 ms are raised to 3000; for example 1000 becomes 3000 and 8000
            // stays 8000. If this is never called, the request keeps its own 5000 ms default.
            this.connectTimeout = Math.max(3 * 1000, connectTimeout);
            return this;
        }

        public HttpTask readTimeout(int readTimeout) {
            this.readTimeout = Math.max(3 * 1000, readTimeout);
            return this;
        }

        /**
         * Despite its name, this starts the request with the configured method. It returns at
         * once, and the response comes later through the callback.
         */
        public HttpTask post(final HttpCallback<String> callback) {
            try {
                HttpRequest httpRequest = new HttpRequest(url);
                touchMethod(httpRequest);
                if (connectTimeout != null) {
                    httpRequest.setConnectTimeoutMillis(connectTimeout);
                }
                if (readTimeout != null) {
                    httpRequest.setReadTimeoutMillis(readTimeout);
                }
                enqueue(httpRequest, callback);
            } catch (final Exception e) {
                postResult(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(HttpCallback.ERR_CODE_UNKNOWN, e);
                    }
                });
            }
            return this;
        }

        private void touchMethod(HttpRequest request) {
            // Any method value other than GET or POST leaves the request at its own default of
            // GET.
            if (METHOD_GET.equals(method)) {
                request.setRequestMethod("GET");
            } else if (METHOD_POST.equals(method)) {
                request.setRequestMethod("POST");
            }
        }

        private void postResult(Runnable runnable) {
            if (callbackOnMainThread) {
                runOnUiThread(runnable);
            } else {
                runOnWorkerThread(runnable);
            }
        }

        private void enqueue(final HttpRequest request, final HttpCallback<String> callback) {
            service.submit(new Runnable() {
                public void run() {
                    // This inner callback runs on the pool thread and only forwards results, so
                    // the caller's callback runs on the thread chosen by postResult.
                    request.exec(new HttpCallback<String>() {
                        @Override
                        protected void onError(final int errCode, final Exception e) {
                            postResult(new Runnable() {
                                @Override
                                public void run() {
                                    // onFinished always follows onError or onResult inside the
                                    // same posted runnable, so it runs after them on the same
                                    // thread.
                                    callback.onError(errCode, e);
                                    callback.onFinished();
                                }
                            });
                        }

                        @Override
                        protected void onResult(final String response) {
                            postResult(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(response);
                                    callback.onFinished();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    public static class HttpRequest {
        private final String url;
        private int connectTimeoutMillis = 5 * 1000;
        private int readTimeoutMillis = 5 * 1000;
        private String method = "GET";
        private InputStream body;

        HttpRequest(String url) {
            this.url = url;
        }

        public void setConnectTimeoutMillis(int timeout) {
            this.connectTimeoutMillis = timeout;
        }

        public void setReadTimeoutMillis(int timeout) {
            this.readTimeoutMillis = timeout;
        }

        public void setRequestMethod(String method) {
            this.method = method;
        }

        public void setBody(InputStream inputStream) {
            this.body = inputStream;
        }

        /**
         * This blocks the calling thread for the whole exchange and reports exactly one outcome to
         * the callback.
         */
        public void exec(HttpCallback<String> callback) {
            try {
                URL urlObj = new URL(url);
                if (DEBUG) {
                    Log.i(TAG, "exec GET: " + url);
                }

                // 获取连接
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(HttpUtils.sslSocketFactory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(HttpUtils.hostnameVerifier);
                }

                connection.setConnectTimeout(connectTimeoutMillis);
                connection.setRequestMethod(method);
                connection.setReadTimeout(readTimeoutMillis);

                if (body != null) {
                    // Output must be enabled before connect(), because HttpURLConnection does not
                    // allow setDoOutput once connected.
                    connection.setDoOutput(true);
                }

                connection.connect();

                if (body != null) {
                    OutputStream outputStream = connection.getOutputStream();
                    InputStream inputStream = body;
                    byte[] bytes = new byte[4096];
                    int len = -1;
                    // The body is copied in 4096-byte chunks until read returns -1 at end of
                    // stream. Neither stream is closed here.
                    while ((len = inputStream.read(bytes)) >= 0) {
                        outputStream.write(bytes, 0, len);
                    }
                }

                int response = connection.getResponseCode();
                // Only 200 counts as success; any other status, including other 2xx codes such as
                // 204, goes to onError with the status as errCode and a null exception.
                if (response == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder builder = new StringBuilder();
                    String readData = null;
                    // readLine strips line endings, so a body of "a\nb" is delivered as "ab". The
                    // reader uses the platform default charset.
                    while ((readData = reader.readLine()) != null) {
                        builder.append(readData);
                    }
                    String stringData = builder.toString();
                    connection.disconnect();
                    callback.onResult(stringData);
                } else {
                    connection.disconnect();
                    callback.onError(connection.getResponseCode(), null);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                callback.onError(-100, e);
            } catch (IOException e) {
                e.printStackTrace();
                callback.onError(-101, e);
            } catch (RuntimeException e) {
                // e.g. a URL whose scheme does not give an HttpURLConnection
                e.printStackTrace();
                callback.onError(HttpCallback.ERR_CODE_UNKNOWN, e);
            }
        }
    }
}
