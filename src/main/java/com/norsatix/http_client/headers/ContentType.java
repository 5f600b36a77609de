package com.norsatix.http_client.headers;

import java.nio.charset.Charset;

public class ContentType {
    private ContentTypeString contentTypeString;

    public ContentType(String contentType) {
        contentTypeString = new ContentTypeString(contentType);
    }

    /**
     * Falls back to UTF-8 when the header is absent or has no charset parameter, so callers always
     * get a charset.
     */
    public Charset getCharset() {
        Charset charset = contentTypeString.getCharset();
        return charset != null ? charset: Charset.forName("UTF-8");
    }

    public String getMimeType() {
        return contentTypeString.getMimeType();
    }

    private class ContentTypeString {
        private String contentType;

        private ContentTypeString(String contentType) {
            this.contentType = contentType;
        }

        /**
         * parse Content-Type header and extract MIME type.
         * Content-Type header format is like this: "text/javascript; charset=utf-8"
         *
         * If Content-Type header is null, return null.
         * e.g.:
         * "text/html; charset=utf-8" -> "text/html"
         * @return MIME type.
         */
        public String getMimeType() {
            if (contentType == null) {
                return null;
            }
            // Everything before the first semicolon, trimmed: "text/html; charset=utf-8" gives
            // "text/html". A header without parameters is returned whole.
            String[] mimeCharset = contentType.split(";");
            return mimeCharset[0].trim();
        }

        /**
         * parse Content-Type header and extract Charset.
         * Content-Type header format is like this: "text/javascript; charset=utf-8"
         * If Content-Type header is null or has no charset, return null.
         * e.g.:
         * "text/html; charset=utf-8" -> Charset(utf-8)
         * @return Charset object.
         */
        public Charset getCharset() {
            if (contentType == null) {
                return null;
            }
            String[] mimeCharset = contentType.split(";");
            for (String parameter : mimeCharset) {
                parameter = parameter.trim();
                if (parameter.indexOf("charset=") >= 0) {
                    // Strips "charset=" and any quotes and passes the rest to forName. For example,
                    // "charset=\"utf-8\"" gives "utf-8". An unsupported or malformed name gives null.
                    try {
                        return Charset.forName(parameter.replace("charset=", "").replace("\"", ""));
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                }
            }
            return null;
        }
    }
}
