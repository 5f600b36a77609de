package com.norsatix.exgate.lib.proxy.injection.response

import com.norsatix.exgate.lib.proxy.injection.Compressor
import com.norsatix.exgate.lib.proxy.injection.Decompressor
import com.norsatix.exgate.lib.proxy.injection.InjectionPoint
import com.norsatix.http_client.headers.ContentEncoding
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Injection to add to the communication
 */
class InjectionsToResponseBody(
    private val value: MutableList<InjectionToResponseBody> = mutableListOf()
) {
    /**
     * Returns the number of injections available
     */
    val size: Int
        get() = value.size

    /**
     * Get injections by mime-type
     */
    fun byMimeType(mimeType: String): InjectionsToResponseBody {
        // The result is a new list sharing the same injection objects, so adding to it leaves this
        // collection unchanged.
        return InjectionsToResponseBody(
            value.filter {
                // Matches when the requested type contains the injection's type, ignoring case, so
                // "text/html; charset=utf-8" selects a "text/html" injection.
                mimeType.trim().contains(
                    it.mimeType.trim(), true
                )
            }.toMutableList()
        )
    }

    /**
     * Return injections that need to be injected at the top of the communication
     */
    private val top: InjectionsToResponseBody
        get() = InjectionsToResponseBody(
            value.filter { it.injectionPoint == InjectionPoint.TOP }.toMutableList()
        )

    /**
     * Return injections that need to be injected at the bottom of the communication
     */
    private val bottom: InjectionsToResponseBody
        get() = InjectionsToResponseBody(
            value.filter { it.injectionPoint == InjectionPoint.BOTTOM }.toMutableList()
        )

    /**
     * Add a new injection
     */
    fun add(injection: InjectionToResponseBody) {
        value.add(injection)
    }

    /**
     * Read the [input] decompress it with the associated [contentEncoding],
     * then put the [top] injections before it and the [bottom] injections after it.
     *
     * Compress the result again and write it to the [output].
     */
    fun readAndInjectAndWrite(
        input: InputStream,
        output: OutputStream,
        contentEncoding: ContentEncoding
    ) {
        // Output order is all top injections in insertion order, then the decoded body, then the
        // bottom injections.
        val result = ByteArrayOutputStream()

        val inputData = Decompressor.decompress(input, contentEncoding)

        top.value.forEach {
            result.write(it.data)
        }

        result.write(inputData)

        bottom.value.forEach {
            result.write(it.data)
        }

        // The whole body is buffered and recompressed with the same encoding, so its length
        // differs from the input's.
        val byteArrayResult = result.toByteArray()

        output.write(
            Compressor.compress(byteArrayResult, contentEncoding)
        )
    }
}
