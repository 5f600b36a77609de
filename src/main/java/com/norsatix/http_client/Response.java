/*
 * Snapshot of an OkHttp response: the status code, the headers converted to the library's Headers,
 * and a body that still wraps the live response stream. It serves header lookups, hands every
 * Set-Cookie value to the CookieManager, and maps the Content-Encoding header through
 * ContentEncoding.
 */
package com.norsatix.http_client;

import com.norsatix.http_client.body.ResponseBody;
import com.norsatix.http_client.headers.ContentEncoding;
import com.norsatix.http_client.headers.Header;
import com.norsatix.http_client.headers.Headers;

import java.io.IOException;

public class Response {

    private int statusCode;
    private Headers headers;
    private ResponseBody body;

    private Response(final int statusCode, final Headers headers, final ResponseBody body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public static Response from(com.squareup.okhttp.Response okHttpResponse) throws IOException {
        final Headers headers = Headers.from(okHttpResponse.headers());
        // The body is only wrapped here, not read, so it can be consumed once, later.
        final ResponseBody body = ResponseBody.from(okHttpResponse.body());

        return new Response(okHttpResponse.code(), headers, body);
    }

    public String getFirstHeaderValue(String name) {
        return headers.getFirstHeaderValue(name);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Headers getHeaders() {
        return headers;
    }

    public ResponseBody getBody() {
        return body;
    }

    /**
     * Each Set-Cookie header is passed on by itself, keyed by the URL of the given request rather
     * than any URL OkHttp redirected to.
     */
    public void storeCookiesToManager(Request request) {
        if(CookieManager.instance != null) {
            final Headers setCookieHeaders = getHeaders().getByName("set-cookie");

            for(Header header : setCookieHeaders) {
                String value = header.getValue();
                CookieManager.instance.setCookie(request.getUrl(), value);
            }
        }
    }

    public ContentEncoding getContentEncoding() {
        final String encodingHeader = getFirstHeaderValue("content-encoding");
        // When the header is absent, null is passed on, and mapping it is left to ContentEncoding.
        return ContentEncoding.Companion.fromHeader(encodingHeader);
    }
}
