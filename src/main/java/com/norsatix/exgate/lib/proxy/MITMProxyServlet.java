/*
 * Proxies each non-CONNECT request through its own HTTPClient instead of Jetty's built-in
 * forwarding. service() sends CONNECT to the inherited handler and everything else to doRequest().
 * doRequest() builds a client Request, copies the upstream status, headers and body back, and may
 * rewrite the body through an injector chosen by the response MIME type. The target depends on
 * config.remoteProxyType: reverse mode sends everything to one fixed URL, while forward mode
 * routes the client through a remote proxy set up at construction and may upgrade http URLs to
 * https.
 */
package com.norsatix.exgate.lib.proxy;

import com.norsatix.exgate.lib.proxy.injection.response.InjectionsToResponseBody;
import com.norsatix.exgate.lib.proxy.remoteproxy.ForwardProxyConfig;
import com.norsatix.exgate.lib.proxy.remoteproxy.RemoteProxyType;
import com.norsatix.exgate.lib.proxy.remoteproxy.ReverseProxyConfig;
import com.norsatix.http_client.HTTPClient;
import com.norsatix.http_client.Request;
import com.norsatix.http_client.Response;
import com.norsatix.http_client.body.InputStreamRequestBody;
import com.norsatix.http_client.headers.Header;
import com.norsatix.http_client.headers.Headers;
import com.norsatix.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.servlets.ProxyServlet;

public class MITMProxyServlet extends ProxyServlet {

	/**
	 * Read once at construction for the client settings, and again on every request for the remote
	 * proxy type and its config.
	 */
	private Config config;
	/**
	 * A single client built in the constructor and shared by all requests this servlet handles.
	 */
	private HTTPClient httpClient;

	public MITMProxyServlet(Config config) {
		this.config = config;
		this.httpClient = createHttpClient();
	}

	private HTTPClient createHttpClient() {
		HTTPClient.Config httpClientConfig = createHttpClientConfig();
		return new HTTPClient(httpClientConfig);
	}

	private HTTPClient.Config createHttpClientConfig() {
		HTTPClient.Config httpClientConfig = new HTTPClient.Config();

		Log.d(Const.LOG_TAG, "LocalProxy.customHeaders -> " + config.customHeaders);
		httpClientConfig.customHeaders = Headers.fromMap(config.customHeaders);

		// Only forward mode changes the client, which then sends every call through the remote
		// host as an HTTP proxy; reverse mode instead changes the target URL in getUrl().
		if (useForwardProxy()) {
			ForwardProxyConfig remoteProxyConfigAsForward = getRemoteProxyConfigAsForward();
			Log.d(Const.LOG_TAG, "LocalProxy.remoteProxyHost -> " + remoteProxyConfigAsForward.host);
			Log.d(Const.LOG_TAG, "LocalProxy.remoteProxyPort -> " + remoteProxyConfigAsForward.port);

			httpClientConfig.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(remoteProxyConfigAsForward.host, remoteProxyConfigAsForward.port));
		}
		// Each timeout is overridden only when configured; null keeps the client's own default.
		if (config.httpClientTimeoutRead != null) {
			httpClientConfig.timeout.read = config.httpClientTimeoutRead;
		}
		if (config.httpClientTimeoutWrite != null) {
			httpClientConfig.timeout.write = config.httpClientTimeoutWrite;
		}
		if (config.httpClientTimeoutConnect != null) {
			httpClientConfig.timeout.connect = config.httpClientTimeoutConnect;

		}

		return httpClientConfig;
	}

	private boolean useForwardProxy() {
		return config.remoteProxyType == RemoteProxyType.FORWARD;
	}

	private boolean useReverseProxy() {
		return config.remoteProxyType == RemoteProxyType.REVERSE;
	}

	/**
	 * The cast is unchecked, so callers first confirm the type with useForwardProxy(); otherwise a
	 * ClassCastException follows.
	 */
	private ForwardProxyConfig getRemoteProxyConfigAsForward() {
		return (ForwardProxyConfig) config.remoteProxyConfig;
	}

	private ReverseProxyConfig getRemoteProxyConfigAsReverse() {
		return (ReverseProxyConfig) config.remoteProxyConfig;
	}

	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		// CONNECT goes to the inherited handleConnect, so such traffic bypasses HTTPClient and
		// body injection.
		if ("CONNECT".equalsIgnoreCase(request.getMethod())) {
			handleConnect(request, response);
		} else {
			doRequest(request, response);
		}
	}

	private void doRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Request nativeHttpRequest = createHttpClientRequest(request);
		// Outside reverse mode, a destination rejected by validateDestination yields a null URL,
		// and the request is refused with 403 before anything is sent upstream.
		if (nativeHttpRequest == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		InjectionsToResponseBody bodyInjector = null;
		String url = null;
		try {
			url = getUrlForLog(request);
			_log.info("Request URL: " + url);

			Response httpClientResponse = httpClient.call(nativeHttpRequest);

			response.setStatus(httpClientResponse.getStatusCode());
			_log.info("Response status: " + httpClientResponse.getStatusCode() + ", for URL: " + url);

			Headers httpClientResponseHeaders = httpClientResponse.getHeaders();
			// An injector is looked up only for a non-blank MIME type; without one the body is
			// streamed unchanged.
			String bodyMimeType = httpClientResponse.getHeaders().getContentType().getMimeType();
			if (bodyMimeType != null && !bodyMimeType.trim().isEmpty()) {
				bodyInjector = config.injections.byMimeType(bodyMimeType);
			}
			for (Header header : httpClientResponseHeaders) {
				_log.debug("Response header: " + header.getName() + " -> " + header.getValue() + ", forURL: " + url);

				// if response body was modified the content length should be removed
				if (bodyInjector != null && bodyInjector.getSize() > 0 && (header.getName() != null) && header.getName().trim().equalsIgnoreCase("content-length")) {
					continue;
				}
				response.addHeader(header.getName(), header.getValue());
			}

			InputStream httpClientBodyInputStream = httpClientResponse.getBody().asInputStream();

			OutputStream servletOutputStream = response.getOutputStream();
			try {
				// The injected body has a new length, which is why Content-Length was dropped
				// above; the upstream content encoding is handed to the injector together with
				// both streams.
				if (bodyInjector != null && bodyInjector.getSize() > 0) {
					bodyInjector.readAndInjectAndWrite(httpClientBodyInputStream, servletOutputStream, httpClientResponse.getContentEncoding());
				} else {
					// Plain copy in 1 KB chunks, flushing after each chunk so the client gets data
					// as it arrives.
					byte[] b = new byte[1024];
					int size = 0;
					while ((size = httpClientBodyInputStream.read(b)) > -1) {
						servletOutputStream.write(b, 0, size);
						servletOutputStream.flush();
					}
				}
			} finally {
				// Both streams are closed whether the copy succeeds or throws.
				servletOutputStream.close();
				httpClientBodyInputStream.close();
			}

		} catch (Exception e) {
			_log.warn("HTTPClient got error, for URL: " + url, e);

			// Once headers or body bytes have gone out, the status can no longer change, so the
			// error page is written only for an uncommitted response; otherwise the client just
			// sees a cut-off reply.
			if (!response.isCommitted()) {
				sendErrorResponse(response);
			}
		} finally {
			_log.info("Response finished for URL: " + url);
		}
	}

	private Request createHttpClientRequest(HttpServletRequest request) throws IOException {
		String absUrl = getUrl(request);
		if (absUrl == null) {
			return null;
		}
		String method = request.getMethod();
		Headers nativeHeaders = new Headers();
		for (String headerKey : Collections.list(request.getHeaderNames())) {
			for (String headerValue : Collections.list(request.getHeaders(headerKey))) {
				if (headerKey.equalsIgnoreCase("accept-encoding")) {
					// request only the encodings the HTTPClient lib handles
					nativeHeaders.addHeader(headerKey, "gzip, deflate");
				} else if (headerKey.equalsIgnoreCase("host")) {
					// Host is dropped because the target comes from absUrl, which can differ from
					// the host the client addressed.
					continue;
				} else {
					nativeHeaders.addHeader(headerKey, headerValue);
				}
			}
		}

		// Both marker headers are conditional: the protocol header is added only when an http URL
		// is being upgraded to https, and the URL header only in reverse mode.
		addRealProtocolHeader(request, nativeHeaders);
		addRealUrlHeader(request, nativeHeaders);

		// The servlet input stream is handed over unread, so the request body is streamed to the
		// upstream call.
		InputStreamRequestBody body = new InputStreamRequestBody(request.getInputStream(), nativeHeaders);

		return new Request(absUrl, method, nativeHeaders, body);
	}

	private void addRealUrlHeader(HttpServletRequest request, Headers nativeHeaders) throws MalformedURLException {
		if (!useReverseProxy()) {
			return;
		}
		nativeHeaders.addHeader("X-Exgate-Request-Url", getOriginalUrl(request));
	}

	private void addRealProtocolHeader(HttpServletRequest request, Headers nativeHeaders) throws MalformedURLException {
		if (!shouldTransformHttpToHttps(request)) {
			return;
		}
		nativeHeaders.addHeader("X-Exgate-Real-Protocol", "http");
	}

	private boolean shouldTransformHttpToHttps(HttpServletRequest request) throws MalformedURLException {
		if (!useForwardProxy()) {
			return false;
		}
		if (!getRemoteProxyConfigAsForward().shouldTransformHttpToHttps) {
			return false;
		}

		String totalUrl = getOriginalUrl(request);

		if (totalUrl == null) {
			return false;
		}

		return totalUrl.startsWith("http://");
	}

	private String getUrlForLog(HttpServletRequest request) throws MalformedURLException {
		String url = getUrl(request);
		if (useReverseProxy()) {
			url = url + "(" + getOriginalUrl(request) + ")";
		}
		return url;
	}

	private String getUrl(HttpServletRequest request) throws MalformedURLException {
		String url;
		String originalUrl = getOriginalUrl(request);
		if (useReverseProxy()) {
			url = getRemoteProxyConfigAsReverse().url;
		} else if (shouldTransformHttpToHttps(request)) {
			url = originalUrl.replaceFirst("http://", "https://");
		} else {
			url = originalUrl;
		}
		return url;
	}

	private String getOriginalUrl(HttpServletRequest request) throws MalformedURLException {
		String path = request.getRequestURI();
		String query = request.getQueryString();
		if (query != null) {
			path += "?" + query;
		}
		return proxyHttpURL(request, path);
	}

	/**
	 * Always answers 500 with the page from LocalProxy.getErrorPageContent(); if the writer cannot
	 * be obtained, the failure is only logged.
	 */
	private void sendErrorResponse(HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		response.setContentType("text/html; charset=UTF8");

		PrintWriter pw = null;
		try {
			pw = response.getWriter();
			pw.write(LocalProxy.getErrorPageContent());
		} catch (IOException e) {
			_log.warn(e);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	@Override
	public String getServletInfo() {
		return "MITM Proxy Servlet";
	}

	/**
	 * Jetty's proxyHttpURI(request, uri) takes scheme, server name and port from the request and
	 * passes them to the override below, so a null here means the destination was rejected.
	 */
	private String proxyHttpURL(HttpServletRequest request, String uri) throws MalformedURLException {
		HttpURI httpURI = proxyHttpURI(request, uri);
		if (httpURI == null) {
			return null;
		}
		return httpURI.toString();
	}

	@Override
	protected HttpURI proxyHttpURI(String scheme, String serverName, int serverPort, String uri) throws MalformedURLException {
		StringBuilder url = new StringBuilder();
		url.append(scheme).append("://").append(serverName).append(createPortSpecifier(scheme, serverPort)).append(uri);
		// The URL is built first but thrown away when validateDestination rejects the host or
		// path; that null is what makes doRequest answer 403.
		if (!validateDestination(serverName, uri)) {
			return null;
		}
		return new HttpURI(url.toString());
	}

	/**
	 * Default ports are left out, so http on 80 and https on 443 get no suffix, while any other
	 * pairing keeps it, e.g. https on port 80 gives ":80".
	 */
	private String createPortSpecifier(String scheme, int serverPort) {
		if ("http".equalsIgnoreCase(scheme) && serverPort == 80) {
			return "";
		}
		if ("https".equalsIgnoreCase(scheme) && serverPort == 443) {
			return "";
		}
		return ":" + serverPort;
	}
}
