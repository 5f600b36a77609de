/*
 * Holds a URL, method, headers and optional body, and turns them into an OkHttp request after
 * merging the client's custom headers. It also builds the follow-up request for a redirect: it
 * resolves the Location header against the current URL, drops credential headers when the
 * authority changes, and either keeps the method and body (307, 308) or switches to a GET without
 * a body. A cookie header from the CookieManager is added on request.
 */
package com.norsatix.http_client;

import com.squareup.okhttp.internal.http.HttpMethod;
import com.norsatix.http_client.body.InputStreamRequestBody;
import com.norsatix.http_client.body.RequestBody;
import com.norsatix.http_client.exception.RequestInitializeException;
import com.norsatix.http_client.headers.Headers;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Request {
    private String url;
    private String method;
    private Headers headers;
    private RequestBody body;

    public Request(String url, String method, Headers headers, RequestBody body) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }
    public Request(String url, String method, RequestBody body) {
        this(url, method, new Headers(), body);
    }
    public Request(String url, String method) {
        this(url, method, new Headers(), null);
    }
    public Request(String url, String method, Headers headers) {
        this(url, method, headers, null);
    }

    /**
     * Returns null when there is no Location header, or when a 307/308 would have to resend a
     * stream body. The status code comes from the caller, not from the response.
     */
    public static Request createRedirectRequest(Request currentRequest, Response response, final int statusCode) {
        final String redirectURL = getRedirectURL(currentRequest, response);
        if(redirectURL == null)
            return null;

        // Only 307 and 308 keep the method and body, while any other code, such as 301, 302 or
        // 303, becomes a GET.
        final List permanentRedirectCodes = Arrays.asList(307, 308);
        final boolean shouldRedirectWithoutChangingMethod = permanentRedirectCodes.contains(statusCode);

        final Headers redirectHeaders = currentRequest.headers.shallowCopy();

        // Credentials go only to the host that they were sent to.
        if(!URI.create(currentRequest.getUrl()).getRawAuthority().equalsIgnoreCase(URI.create(redirectURL).getRawAuthority())) {
            redirectHeaders.removeByName("authorization");
            redirectHeaders.removeByName("cookie");
        }

        final Request nextRequest;
        // A stream body has been drained by the first request, so it cannot be sent again.
        if(shouldRedirectWithoutChangingMethod && currentRequest.body instanceof InputStreamRequestBody) {
            return null;
        } else if(shouldRedirectWithoutChangingMethod) {
            // This constructor creates fresh headers, which are replaced further down.
            nextRequest = new Request(redirectURL, currentRequest.method, currentRequest.body);
        } else {
            nextRequest = new Request(redirectURL, "GET");
            // The body is dropped with the switch to GET, so headers that describe it are dropped
            // too.
            redirectHeaders.removeByName("content-type");
            redirectHeaders.removeByName("content-length");
        }

        // Applies the copied and filtered headers in every branch.
        nextRequest.headers = redirectHeaders;

        return nextRequest;
    }

    private static String getRedirectURL(Request currentRequest, Response response) {
        final String locationHeaderValue = response.getFirstHeaderValue("location");

        if(locationHeaderValue == null)
            return null;

        final URI uri = URI.create(locationHeaderValue);

        if(uri.getScheme() != null)
            return uri.toString();

        // "//host/path" keeps only the scheme of the current request.
        if(uri.getRawAuthority() != null)
            return URI.create(currentRequest.getUrl()).getScheme() + ":" + locationHeaderValue;

        return createRedirectURL(URI.create(currentRequest.getUrl()), locationHeaderValue);
    }

    private static String createRedirectURL(URI currentRequestURI, String locationHeaderValue) {
        // The current request's query is not carried over, and only the Location text is appended
        // after the authority.
        return currentRequestURI.getScheme() + "://" + currentRequestURI.getRawAuthority() + getRedirectURLPath(currentRequestURI, locationHeaderValue);
    }

    /**
     * A Location starting with "/" replaces the whole path. Otherwise it replaces the last
     * segment, or is appended when the path ends with "/": path "/a/" with "c" gives "/a/c".
     */
    private static String getRedirectURLPath(URI currentRequestURI, String locationHeaderValue) {
        if(locationHeaderValue.startsWith("/")) {
            return locationHeaderValue;
        } else {
            String currentRequestPath = currentRequestURI.getRawPath();
            // Makes sure the joined path starts at the root.
            if(!currentRequestPath.startsWith("/"))
                currentRequestPath = "/" + currentRequestPath;

            if(currentRequestPath.endsWith("/")) {
                return currentRequestPath + locationHeaderValue;
            } else {
                // For "/a/b", split gives ["", "a", "b"]; removing "b" and joining gives "/a", and
                // adding "/c" gives "/a/c".
                StringList pathList = new StringList(currentRequestPath.split("/"));
                pathList.removeLast();
                return pathList.join("/") + "/" + locationHeaderValue;
            }
        }
    }

    com.squareup.okhttp.Request createOkHttpRequest(Headers customHeaders) throws RequestInitializeException {
        try {
            final com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();

            builder.url(url);
            // Custom headers from Config are merged into this request's headers through replaceAll
            // before conversion.
            builder.headers(headers.replaceAll(customHeaders).createOkHttpHeaders());

            // A body is attached only when the method allows one, so a GET built with a body is
            // sent without it.
            if(body != null && HttpMethod.permitsRequestBody(method)) {
                final com.squareup.okhttp.RequestBody okHttpRequestBody = createOkHttpRequestBody();
                builder.method(method, okHttpRequestBody);
            } else {
                builder.method(method, null);
            }

            return builder.build();
        } catch(Exception e) {
            // Any failure here, such as an invalid URL passed to the builder, is reported as
            // RequestInitializeException.
            throw new RequestInitializeException(e);
        }
    }

    private com.squareup.okhttp.RequestBody createOkHttpRequestBody() {
        final com.squareup.okhttp.RequestBody empty = com.squareup.okhttp.RequestBody.create(null, new byte[0]);
        return body == null ? empty : body.createOkHttpRequestBody();
    }

    /**
     * Adds each map entry through addHeader, in the map's iteration order.
     */
    public void addHeaders(Map<String, String> headers) {
        final Set<String> headersKeySet = headers.keySet();
        for(String key : headersKeySet) {
            String value = headers.get(key);
            addHeader(key, value);
        }
    }

    public void addHeader(String name, String value) {
        headers.addHeader(name, value);
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Does nothing when no manager is installed or it has no cookie for this URL, and the header
     * name is written in lower case.
     */
    public void addCookieFromManager() {
        if(CookieManager.instance != null) {
            final String cookies = CookieManager.instance.getCookie(getUrl());

            if (cookies != null)
                addHeader("cookie", cookies);
        }
    }
}
