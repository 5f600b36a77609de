/*
 * Checks whether a string is a usable web address by parsing it with java.net.URL.
 */
package com.norsatix.exgate.lib.api.web;

import java.net.MalformedURLException;

public class URL {

    /**
     * True for an http or https URL with a host.
     */
    public static boolean isValid(String url) {
        if (url == null) {
            return false;
        }
        try {
            // The constructor throws for text with no protocol or an unknown one, such as
            // "example.com".
            java.net.URL parsed = new java.net.URL(url);
            String protocol = parsed.getProtocol();
            return ("http".equals(protocol) || "https".equals(protocol)) && !parsed.getHost().isEmpty();
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
