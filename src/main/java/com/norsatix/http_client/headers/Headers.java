package com.norsatix.http_client.headers;

import com.norsatix.http_client.Const;
import com.norsatix.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps headers in insertion order and allows repeated names. Name lookups ignore case.
 */
public class Headers implements Iterable<Header> {
    private List<Header> headers;

    public Headers() {
        this(new ArrayList<Header>());
    }

    private Headers(List<Header> headers) {
        this.headers = headers;
    }

    /**
     * Copies every entry in order, including repeated names.
     */
    public static Headers from(com.squareup.okhttp.Headers headers) {
        Headers h = new Headers();
        for (int i = 0; i < headers.size(); i++) {
            h.addHeader(headers.name(i), headers.value(i));
        }
        return h;
    }

    /**
     * A null map yields empty Headers. The order follows the map's own iteration order.
     */
    public static Headers fromMap(Map<String, String> map) {
        Headers h = new Headers();
        if (map != null) {
            for (String key : map.keySet()) {
                h.addHeader(key, map.get(key));
            }
        }
        return h;
    }

    /**
     * add a header
     * @param name header name
     * @param value header value
     */
    public void addHeader(String name, String value) {
        addHeader(new Header(name, value));
    }

    /**
     * add a header
     * @param header Header object
     */
    public void addHeader(Header header) {
        headers.add(header);
    }

    /**
     * This method replaces same headers and add missing headers
     * @param headers headers to put in place of existing ones with the same name
     * @return Self
     */
    public Headers replaceAll(Headers headers) {
        // Every incoming name first drops the same-named headers here; then all incoming headers
        // are added. Replacing with {A:1, A:2} leaves A:1 and A:2.
        for (Header header : headers) {
            removeByName(header.getName());
        }
        for (Header header : headers) {
            this.addHeader(header.getName(), header.getValue());
        }
        return this;
    }


    /**
     * remove all headers with the given name
     * @param name header name
     */
    public void removeByName(String name) {
        // Matches are gathered into a separate list first, so the backing list is not modified
        // while it is being iterated.
        Headers headersToRemove = getByName(name);
        for (Header header : headersToRemove) {
            headers.remove(header);
        }
    }

    /**
     * get headers by name
     * @param name header name
     * @return Headers object. Can be empty object.
     */
    public Headers getByName(String name) {
        // A fresh list, so changing the result's membership leaves this object alone. The Header
        // instances are shared.
        List<Header> headers = new ArrayList<Header>();
        for (Header header : this) {
            if (name.equalsIgnoreCase(header.getName())) {
                headers.add(header);
            }
        }
        return new Headers(headers);
    }

    /**
     * get a header value by name.
     * If you want to get all matching headers, call getByName instead of this method.
     * @param name header name
     * @return value of the first matching header, or null
     */
    public String getFirstHeaderValue(String name) {
        for (Header header : this) {
            if (name.equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return null;
    }

    public Long getFirstHeaderValueAsLong(String name) {
        String header = getFirstHeaderValue(name);
        if (header == null) {
            return null;
        }

        try {
            // Long.parseLong does not trim, so " 42" fails like "abc". Both are logged as warnings
            // and give null, while "1024" gives 1024.
            return Long.parseLong(header);
        } catch (NumberFormatException e) {
            Log.w(Const.LOG_TAG, e);
            return null;
        }
    }

    public com.squareup.okhttp.Headers createOkHttpHeaders() {
        com.squareup.okhttp.Headers.Builder builder = new com.squareup.okhttp.Headers.Builder();
        for (Header header : this) {
            builder.add(header.getName(), header.getValue());
        }
        return builder.build();
    }

    public ContentType getContentType() {
        // The lookup ignores case, so a "Content-Type" header matches. A missing header still
        // yields a ContentType, whose charset then defaults to UTF-8.
        String contentType = this.getFirstHeaderValue("content-type");
        return new ContentType(contentType);
    }

    /**
     * The copy has its own list but the same Header instances.
     */
    public Headers shallowCopy() {
        Headers copied = new Headers();

        for (Header header : this) {
            copied.addHeader(header);
        }

        return copied;
    }

    @Override
    public Iterator<Header> iterator() {
        // Iterates the live list, so removing through this iterator removes headers from this
        // object.
        return headers.iterator();
    }

    /**
     * Converts Headers to map
     *
     * @return Map
     */
    public Map<String, String> asMap() {
        Map<String, String> map = new HashMap<String, String>();
        for (Header header : headers) {
            // The first value per name wins. Keys here are case-sensitive, unlike the lookups, so
            // "Accept" and "accept" become two entries.
            if (!map.containsKey(header.getName())) {
                map.put(header.getName(), header.getValue());
            }
        }
        return map;
    }
}
