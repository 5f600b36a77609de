package com.norsatix.http_client.headers

/**
 * Unknown or missing header values map to [IDENTITY].
 */
enum class ContentEncoding {
    GZIP,
    DEFLATE,
    IDENTITY;

    companion object {
        fun fromHeader(headerValue: String?) = when (headerValue
            ?.trim()
            ?.lowercase()) {
            "gzip" -> GZIP
            "deflate" -> DEFLATE
            else -> IDENTITY
        }
    }
}
