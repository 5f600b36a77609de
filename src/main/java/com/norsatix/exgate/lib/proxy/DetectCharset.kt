package com.norsatix.exgate.lib.proxy

import com.norsatix.log.Log

import java.nio.charset.Charset

import kotlin.text.Charsets

/**
 * Returns UTF-8, or else the first charset in name order, whose decode and re-encode reproduces
 * these exact bytes. Falls back to UTF-8 when none does.
 */
fun ByteArray.detectCharset(): Charset {
    val availableCharsets = listOf(Charsets.UTF_8) + Charset.availableCharsets().values
    for (charset in availableCharsets) {
        try {
            val text = String(this, charset)
            val encodedBytes = text.toByteArray(charset)
            if (encodedBytes.contentEquals(this)) {
                Log.d(Const.LOG_TAG, "Charset detected: $charset")
                return charset
            }
        } catch (e: Exception) {
            // A charset that cannot decode or encode is skipped, not fatal.
            Log.w(Const.LOG_TAG, e)
        }
    }

    return Charsets.UTF_8
}
