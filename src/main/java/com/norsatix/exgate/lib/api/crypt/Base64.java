package com.norsatix.exgate.lib.api.crypt;

public class Base64 {

    /**
     * Decodes Base64 text, line breaks included, as the server and the WebView send it.
     */
    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
