/*
 * Answers service-worker fetches by replaying them through the library's HTTP client and wrapping
 * the result for the WebView. Each request's URL, method and headers are copied into a client
 * Request, and the client's Response is converted into a WebResourceResponse. Returning null on
 * failure lets the WebView load the resource itself. One client is built lazily on the first
 * request and then reused, with the WebView proxy and cookie store fixed at that moment.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.norsatix.exgate.lib.proxy.configurator.ProxySetting;
import com.norsatix.exgate.lib.proxy.configurator.WebViewProxyConfigurator;
import com.norsatix.http_client.HTTPClient;
import com.norsatix.http_client.Request;
import com.norsatix.http_client.Response;
import com.norsatix.http_client.exception.RequestInitializeException;
import com.norsatix.http_client.headers.ContentType;
import com.norsatix.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;

public class OGServiceWorkerClient extends ServiceWorkerClient {

    /**
     * Null until the first intercepted request; ensureHTTPClient must run before doHTTPRequest.
     */
    private HTTPClient httpClient;

    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        ensureHTTPClient();

        Request clientRequest = createHTTPClientRequest(request);
        Response clientResponse = doHTTPRequest(clientRequest);

        // Null tells the WebView to perform the request itself.
        if (clientResponse == null) return null;

        // Content-Type is read before removal because the MIME type and charset are passed to
        // WebResourceResponse as separate arguments, and both headers are dropped from the header
        // map.
        ContentType contentType = clientResponse.getHeaders().getContentType();
        clientResponse.getHeaders().removeByName("Content-Type");
        clientResponse.getHeaders().removeByName("Content-Length");

        WebResourceResponse response = null;
        try {
            // 非公開コンストラクタをリフレクションで呼び出す。失敗時は公開コンストラクタを使う。
            Constructor<WebResourceResponse> constructor
                    = WebResourceResponse.class.getDeclaredConstructor(boolean.class, String.class, String.class, int.class, String.class, Map.class, InputStream.class);
            // setAccessible is required because the constructor is not public; failure here falls
            // to the catch.
            constructor.setAccessible(true);
            Log.d("EXGATE_LIB", "Succeeded to get required constructor in WebResourceResponse class.");
            response = constructor.newInstance(false, contentType.getMimeType(), contentType.getCharset().name(), clientResponse.getStatusCode(), getReasonPhrase(clientResponse.getStatusCode()), clientResponse.getHeaders().asMap(), clientResponse.getBody().asInputStream());
        } catch (Exception e) {
            Log.e("EXGATE_LIB", "Failed to call the constructor having param list 'Boolean.class, String.class, String.class, Integer.class, String.class, Map.class, InputStream.class' in WebResourceResponse class.", e);
            // The public constructor throws IllegalArgumentException for a status in 300–399 or an
            // empty reason phrase.
            response = new WebResourceResponse(contentType.getMimeType(), contentType.getCharset().name(), clientResponse.getStatusCode(), getReasonPhrase(clientResponse.getStatusCode()), clientResponse.getHeaders().asMap(), clientResponse.getBody().asInputStream());
        }
        return response;
    }

    /**
     * Returns null on IOException or RequestInitializeException, which shouldInterceptRequest
     * passes on as null.
     */
    private Response doHTTPRequest(Request clientRequest) {
        try {
            Response response = this.httpClient.call(clientRequest);
            Log.d("EXGATE_LIB", "OGServiceWorkerClient@" + this.hashCode() + "#doHTTPRequest: URL -> " + clientRequest.getUrl() + ", Status code -> " + response.getStatusCode());
            return response;
        } catch (IOException | RequestInitializeException e) {
            Log.e("EXGATE_LIB", "Error in ServiceWorkerClient#doHTTPRequest()", e);
            return null;
        }
    }

    private void ensureHTTPClient() {
        if (this.httpClient != null) return;
        this.httpClient = createHTTPClient();
    }

    private HTTPClient createHTTPClient() {
        HTTPClient.Config config = new HTTPClient.Config();
        // The proxy is read only when the client is built. With no current setting, the config
        // keeps its default connection.
        ProxySetting proxySetting = WebViewProxyConfigurator.Companion.getCurrentSetting();
        if (proxySetting != null) {
            config.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySetting.getHost(), proxySetting.getPort()));
        }
        config.useCookieManager = true;
        // Replaces the library-wide cookie instance, so every client using the cookie manager
        // shares WebView cookies from this point on.
        com.norsatix.http_client.CookieManager.instance = new CookieManager();
        return new HTTPClient(config);
    }

    /**
     * WebResourceRequest exposes no body, so only URL, method and headers are carried over.
     */
    private Request createHTTPClientRequest(WebResourceRequest request) {
        Request clientRequest = new Request(request.getUrl().toString(), request.getMethod());
        clientRequest.addHeaders(request.getRequestHeaders());
        return clientRequest;
    }

    /**
     * The phrase depends only on the range: 302 gives "OK", 404 gives "Client Error", and any
     * other code, for example 503, gives "Server Error".
     */
    private String getReasonPhrase(int statusCode) {
        if (statusCode >= 200 && statusCode < 400) {
            return "OK";
        } else if (statusCode >= 400 && statusCode < 500) {
            return "Client Error";
        } else {
            return "Server Error";
        }
    }
}
