/*
 * Pluggable cookie store, reached through the shared static instance and keyed by request URL.
 */
package com.norsatix.http_client;

public abstract class CookieManager {
    public static CookieManager instance;

    public abstract String getCookie(String url);
    public abstract void setCookie(String url, String cookie);
}
