package com.norsatix.exgate.lib.proxy.injection

import com.norsatix.http_client.headers.ContentEncoding
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

object Decompressor {
    /**
     * Decompress a [input] with a specific [contentEncoding]
     * @return Decompressed bytes
     */
    fun decompress(input: InputStream, contentEncoding: ContentEncoding): ByteArray {
        return when (contentEncoding) {
            ContentEncoding.GZIP -> {
                // Closing the wrapper also closes input. The whole decoded body is held in memory.
                GZIPInputStream(input).use {
                    it.readBytes()
                }
            }
            ContentEncoding.DEFLATE -> {
                InflaterInputStream(input).use {
                    it.readBytes()
                }
            }
            ContentEncoding.IDENTITY -> {
                // Unlike the compressed branches, input is left open here.
                input.readBytes()
            }
        }
    }
}
