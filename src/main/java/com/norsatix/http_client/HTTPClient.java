/*
 * Wraps one OkHttp client that is set up once from a Config, and runs library Requests through it
 * either blocking (call) or on OkHttp's worker threads (callAsync). Both paths take the same
 * steps: optionally add a cookie header from the CookieManager, convert the Request with the
 * configured custom headers, wrap the OkHttp response as a Response, hand its Set-Cookie values
 * back to the manager, and, when enabled, turn a status of 400 or more into an HTTPException.
 * Proxy, redirect and timeout settings are read only at construction, while cookie, header and
 * error settings are read on every call, so changing Config later affects only the latter.
 */
package com.norsatix.http_client;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;
import com.norsatix.http_client.exception.HTTPException;
import com.norsatix.http_client.exception.RequestInitializeException;
import com.norsatix.http_client.headers.Headers;
import com.norsatix.log.Log;
import com.norsatix.ssl.EGTrustManager;

import java.io.IOException;
import java.net.Proxy;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HTTPClient {
    private OkHttpClient okHttpClient;
    /**
     * The same Config object is kept and re-read on each call.
     */
    private Config config;

    public HTTPClient(Config config) {
        this.config = config;
        okHttpClient = createOkHttpClient();
    }

    private OkHttpClient createOkHttpClient() {

        final OkHttpClient okHttpClient = new OkHttpClient();

        // With no proxy configured, OkHttp's default proxy selection applies.
        if(config.proxy != null)
            okHttpClient.setProxy(config.proxy);

        //Redirects
        okHttpClient.setFollowRedirects(config.followRedirects);
        // One flag controls both same-scheme redirects and redirects that switch between http and
        // https.
        okHttpClient.setFollowSslRedirects(config.followRedirects);

        //Timeout
        okHttpClient.setConnectTimeout(config.timeout.connect, TimeUnit.SECONDS);
        Log.d(Const.LOG_TAG, "OKHttp client connect timeout is: " + config.timeout.connect + "s");
        okHttpClient.setReadTimeout(config.timeout.read, TimeUnit.SECONDS);
        Log.d(Const.LOG_TAG, "OKHttp client read timeout is: " + config.timeout.read + "s");
        okHttpClient.setWriteTimeout(config.timeout.write, TimeUnit.SECONDS);
        Log.d(Const.LOG_TAG, "OKHttp client write timeout is: " + config.timeout.write + "s");

        //Connection Pool
        final ConnectionPool connectionPool = new ConnectionPool(5, 5L * 60L * 1000L);
        okHttpClient.setConnectionPool(connectionPool);

        //Custom trust manager; host names are checked by OkHttp's default verifier
        try {
            final TrustManager[] trustAllCerts = new TrustManager[] { new EGTrustManager() };

            // Certificates are checked by EGTrustManager, and no key managers are given, so no
            // client certificate is offered.
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            // Create an ssl socket factory with the custom trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            okHttpClient.setSslSocketFactory(sslSocketFactory);
            // Host names are checked separately from the certificate chain.
            okHttpClient.setHostnameVerifier(OkHostnameVerifier.INSTANCE);
        } catch (Exception e) {
            // Any setup failure here makes the constructor fail with an unchecked exception.
            throw new RuntimeException(e);
        }

        return okHttpClient;
    }

    /**
     * Conversion runs on the caller's thread, so RequestInitializeException is thrown here before
     * anything is queued, and the cookie header is added to the caller's Request object.
     */
    public void callAsync(final Request request, final AsyncCallback callback) throws RequestInitializeException {
        final com.squareup.okhttp.Request okHttpRequest = createOkHttpRequest(request);

        final Call call = okHttpClient.newCall(okHttpRequest);

        // Both callbacks run on an OkHttp worker thread, not on the thread that called this
        // method.
        call.enqueue(new Callback() {
            @Override public void onFailure(final com.squareup.okhttp.Request okHttpRequest, final IOException ioe) {
                // The caller gets back its own Request, not OkHttp's copy.
                callback.onError(request, ioe);
            }
            @Override public void onResponse(final com.squareup.okhttp.Response okHttpResponse) throws IOException {
                final Response response = Response.from(okHttpResponse);

                // Cookies are stored before the status check, so error responses still update the
                // cookie store.
                if(config.useCookieManager)
                    response.storeCookiesToManager(request);

                // With the flag on, a 404 goes to onError as an HTTPException, and with it off the
                // same 404 reaches onResponse; with redirects off, a 3xx always reaches
                // onResponse.
                if(config.treatErrorResponseCodeAsError && response.getStatusCode() >= 400) {
                    final HTTPException exception = new HTTPException(request, response);
                    callback.onError(request, exception);
                } else {
                    callback.onResponse(response);
                }
            }
        });
    }

    /**
     * Blocks until the response headers arrive, and transport failures from execute propagate as
     * IOException.
     */
    public Response call(final Request request) throws IOException, RequestInitializeException {
        final com.squareup.okhttp.Request okHttpRequest = createOkHttpRequest(request);

        final Call call = okHttpClient.newCall(okHttpRequest);
        final Response response = Response.from(call.execute());

        if(config.useCookieManager)
            response.storeCookiesToManager(request);

        if(config.treatErrorResponseCodeAsError && response.getStatusCode() >= 400) {
            // HTTPException is passed to onError as an IOException in callAsync, so callers of
            // call can catch it the same way.
            throw new HTTPException(request, response);
        }

        return response;
    }

    private com.squareup.okhttp.Request createOkHttpRequest(Request request) throws RequestInitializeException {

        if(config.useCookieManager)
            request.addCookieFromManager();

        return request.createOkHttpRequest(config.customHeaders);

    }

    /**
     * Mutable settings whose defaults are: no redirects, 120 s timeouts, no proxy, no custom
     * headers, error codes returned as normal responses, and no cookie manager.
     */
    public static class Config {
        public Timeout timeout = new Timeout();
        public boolean followRedirects = false;
        public Headers customHeaders = new Headers();
        public Proxy proxy;

        public boolean treatErrorResponseCodeAsError = false;
        public boolean useCookieManager = false;

        public static class Timeout {
            public static final int DEFAULT = 120;
            public int read = DEFAULT;
            public int write = DEFAULT;
            public int connect = DEFAULT;

            public Timeout() {}
            /**
             * The arguments are in the order read, write, connect.
             */
            public Timeout(int read, int write, int connect) {
                this.read = read;
                this.write = write;
                this.connect = connect;
            }
        }
    }

}
