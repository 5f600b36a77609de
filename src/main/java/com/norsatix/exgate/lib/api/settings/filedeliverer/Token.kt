/*
 * Wraps a file-deliverer token string stored in PersistentCache under CACHE_KEY. Unlike the
 * defaulted settings, a missing token is reported as null.
 */
package com.norsatix.exgate.lib.api.settings.filedeliverer

import android.content.Context
import com.norsatix.exgate.lib.api.cache.PersistentCache

@Suppress("MemberVisibilityCanBePrivate")
class Token(val value: String, private val context: Context) {

    companion object {
        const val CACHE_KEY = "og.fileDeliverer.token"

        fun createFromCache(context: Context): Token? {
            val value = PersistentCache.Instance.getOrCreate(context).get(CACHE_KEY) as? String
            // A missing or non-String entry gives null rather than an empty token.
            return if (value != null) Token(value, context) else null
        }
    }

    internal fun writeToCache() {
        with(PersistentCache.Instance.getOrCreate(context)) {
            set(CACHE_KEY, value)
        }
    }
}
