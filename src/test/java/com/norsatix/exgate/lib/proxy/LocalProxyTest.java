/*
 * Tests of LocalProxy, the app's local HTTP proxy, with the test server acting both as the remote
 * forward proxy and as the target. Each test builds a Config, starts the proxy and learns its port
 * from the start broadcast, then sends requests through it with HttpURLConnection. The server's
 * record of proxied requests shows which headers arrived. Responses show whether injections were
 * added to a gzip body, and whether the error page is served once the server is gone.
 */
package com.norsatix.exgate.lib.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norsatix.exgate.lib.proxy.injection.InjectionPoint;
import com.norsatix.exgate.lib.proxy.injection.response.InjectionToResponseBody;
import com.norsatix.exgate.lib.proxy.remoteproxy.ForwardProxyConfig;
import com.norsatix.exgate.lib.proxy.remoteproxy.RemoteProxyType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jp.co.solsalix.opengate.AppRule;
import jp.co.solsalix.opengate.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class LocalProxyTest {
    /**
     * Base64 of a user:password pair, sent as part of the User-Agent value so the test can see it
     * arrive unchanged.
     */
    private static final String TOKEN = Base64.getEncoder().encodeToString("proxy-user:proxy-pass".getBytes());

    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule stub = new ServerRule();

    /**
     * The running proxy of the current test; it is stopped after each test so it doesn't outlive
     * that test.
     */
    private LocalProxy proxy;

    @After
    public void stopProxy() {
        if (proxy != null) {
            proxy.stop();
        }
    }

    @Test
    public void requestsReachTheTargetThroughTheForwardProxyWithTheConfiguredHeaders() throws Exception {
        stub.server.addFile("/files/page.html", "text/html", "<p>intranet</p>".getBytes());
        ForwardProxyConfig forward = new ForwardProxyConfig();
        forward.host = "127.0.0.1";
        // The forward proxy is the test server itself on its own port, so it both relays and
        // serves the file and records the request.
        forward.port = new URL(stub.url).getPort();
        int port = start(RemoteProxyType.FORWARD, forward);

        HttpURLConnection connection = through(port, stub.url + "/files/page.html");
        assertEquals(200, connection.getResponseCode());
        assertEquals("<p>intranet</p>", new String(connection.getInputStream().readAllBytes()));
        // Each proxied request is recorded with lower-case header names as keys, plus "url" for
        // the full target.
        Map<String, String> arrived = stub.server.proxied.get(0);
        assertEquals(stub.url + "/files/page.html", arrived.get("url"));
        // The configured User-Agent replaces the one HttpURLConnection would send.
        assertEquals("Browser " + TOKEN, arrived.get("user-agent"));
        assertEquals("pdf", arrived.get("x-exgate-available-viewers"));
        assertEquals("7", arrived.get("x-exgate-contents-id"));
    }

    @Test
    public void injectionsWrapAGzipBodyAndFailuresGetTheErrorPage() throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write("<p>intranet</p>".getBytes());
        }
        // The file is served with Content-Encoding gzip, so the proxy must unpack it before it can
        // inject.
        stub.server.addFile("/files/page.html", "text/html; charset=UTF-8", "gzip", gzip.toByteArray());
        ForwardProxyConfig forward = new ForwardProxyConfig();
        forward.host = "127.0.0.1";
        forward.port = new URL(stub.url).getPort();
        Config config = config(RemoteProxyType.FORWARD, forward);
        // The TOP and BOTTOM injections both apply to text/html and frame the page body, as the
        // assertion below shows.
        config.injections.add(new InjectionToResponseBody("text/html", InjectionPoint.TOP, "<script>top()</script>".getBytes()));
        config.injections.add(new InjectionToResponseBody("text/html", InjectionPoint.BOTTOM, "<script>bottom()</script>".getBytes()));
        int port = start(config);

        HttpURLConnection connection = through(port, stub.url + "/files/page.html");
        // This must be set before getHeaderField, which sends the request.
        connection.setRequestProperty("Accept-Encoding", "gzip"); // as a browser asks
        assertEquals("gzip", connection.getHeaderField("Content-Encoding"));
        try (InputStream body = new GZIPInputStream(connection.getInputStream())) {
            // The body comes back gzip again, with the top script first, then the original page,
            // then the bottom script.
            assertEquals("<script>top()</script><p>intranet</p><script>bottom()</script>", new String(body.readAllBytes()));
        }

        // The error page is set through a static method, so it holds for any later failure of the
        // proxy.
        LocalProxy.setErrorPage(() -> "<h1>error page</h1>");
        // With the server stopped, forwarding fails, and the proxy answers 500 with the error page
        // in its body.
        stub.server.stop();
        HttpURLConnection failed = through(port, stub.url + "/files/page.html");
        assertEquals(500, failed.getResponseCode());
        // For a status of 400 or above, the body is read from getErrorStream, not getInputStream.
        assertTrue(new String(failed.getErrorStream().readAllBytes()).contains("<h1>error page</h1>"));
    }

    private static HttpURLConnection through(int port, String url) throws Exception {
        // A Proxy.Type.HTTP proxy makes HttpURLConnection send the absolute URL to the local port.
        return (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
    }

    private int start(RemoteProxyType type, Object remote) {
        return start(config(type, remote));
    }

    private static Config config(RemoteProxyType type, Object remote) {
        Config config = new Config();
        config.remoteProxyType = type;
        // The caller passes the remote config as Object, so a value that is not a
        // RemoteProxyConfig fails here with ClassCastException.
        config.remoteProxyConfig = (com.norsatix.exgate.lib.proxy.remoteproxy.RemoteProxyConfig) remote;
        // The three headers are given in mixed case; the test above looks them up in lower case.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Browser " + TOKEN);
        headers.put("X-Exgate-Available-Viewers", "pdf");
        headers.put("X-Exgate-Contents-Id", "7");
        config.customHeaders = headers;
        return config;
    }

    /** Starts the local proxy and gives the port its start broadcast carries. */
    private int start(Config config) {
        // -1 marks "no broadcast yet" for the await below.
        int[] port = {-1};
        IntentFilter filter = new IntentFilter(LocalProxy.INTENT_ACTION_START);
        // An intent matches only if the filter lists every category the intent has, so this lets a
        // start broadcast that carries "default" through.
        filter.addCategory("default");
        AppRule.context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                port[0] = intent.getIntExtra(LocalProxy.INTENT_EXTRA_KEY_LOCAL_PROXY_PORT, -1);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        // The receiver is registered first, so a broadcast sent while the proxy starts cannot be
        // missed.
        proxy = LocalProxy.startNew(config);
        // Waits until the receiver has stored a port.
        AppRule.await(() -> port[0] != -1);
        return port[0];
    }
}
