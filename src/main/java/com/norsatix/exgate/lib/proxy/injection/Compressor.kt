package com.norsatix.exgate.lib.proxy.injection

import com.norsatix.http_client.headers.ContentEncoding
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream

object Compressor {
    /**
     * Compress the [data] using the specified [contentEncoding]
     */
    fun compress(data: ByteArray, contentEncoding: ContentEncoding): ByteArray {
        return when (contentEncoding) {
            ContentEncoding.GZIP -> {
                val compressed = ByteArrayOutputStream()
                // Closing the stream before toByteArray flushes the final block and GZIP trailer;
                // reading earlier gives truncated output.
                GZIPOutputStream(compressed).use {
                    it.write(data)
                }
                compressed.toByteArray()
            }
            ContentEncoding.DEFLATE -> {
                val compressed = ByteArrayOutputStream()
                DeflaterOutputStream(compressed).use {
                    it.write(data)
                }
                compressed.toByteArray()
            }
            // IDENTITY hands back the same array, not a copy.
            ContentEncoding.IDENTITY -> {
                data
            }
        }
    }
}
