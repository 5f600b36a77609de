package com.norsatix.http_client.body

import com.squareup.okhttp.MediaType
import com.squareup.okhttp.internal.Util
import com.norsatix.http_client.headers.Headers
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.Charset
import okio.BufferedSink
import okio.Okio
import okio.Source

/**
 * Request body containing an [InputStream] and its [Headers]
 */
class InputStreamRequestBody : RequestBody {

    private val inputStream: InputStream

    private val headers: Headers

    /**
     * Constructor using an [InputStream]
     */
    constructor(inputStream: InputStream, headers: Headers) {
        this.inputStream = inputStream
        this.headers = headers
    }

    /**
     * Constructor using a [String] and its [Charset]
     */
    constructor(body: String, charset: Charset, headers: Headers) : this(
        ByteArrayInputStream(body.toByteArray(charset)),
        headers
    )

    override fun createOkHttpRequestBody(): com.squareup.okhttp.RequestBody {
        // Headers are read once here, not on each call of the returned body.
        val contentType = headers.getFirstHeaderValue("content-type")
        val contentLength = headers.getFirstHeaderValueAsLong("content-length")

        return object : com.squareup.okhttp.RequestBody() {
            override fun contentType(): MediaType? {
                return if (contentType != null) {
                    // MediaType.parse gives null for a malformed value, so the body then has no
                    // type.
                    MediaType.parse(contentType)
                } else {
                    null
                }
            }

            override fun contentLength(): Long {
                // OkHttp takes -1 to mean the length is unknown.
                return contentLength ?: -1
            }

            // Writing drains and closes the stream, so this body can be written only once; a
            // second write sends nothing.
            override fun writeTo(sink: BufferedSink) {
                var source: Source? = null
                try {
                    source = Okio.source(inputStream)
                    sink.writeAll(source)
                } finally {
                    Util.closeQuietly(source)
                }
            }
        }
    }

}
