/*
 * Holds the uploader's maximum file size, persisted in PersistentCache and defaulting to 0 when
 * unset.
 */
package com.norsatix.exgate.lib.api.settings.uploader

import android.content.Context
import com.norsatix.exgate.lib.api.cache.PersistentCache

@Suppress("MemberVisibilityCanBePrivate")
class MaxFileSize(value: Long?, private val context: Context) {

    companion object {
        const val CACHE_KEY = "og.uploader.max.file.size"

        fun createFromCache(context: Context): MaxFileSize {
            // The safe cast needs a Long, so an Int stored under this key also falls back to 0.
            val value = PersistentCache.Instance.getOrCreate(context).get(CACHE_KEY) as? Long
            return MaxFileSize(value, context)
        }
    }

    /**
     * Zero is only the fallback here, and its meaning is left to callers.
     */
    val value: Long = value ?: 0L

    internal fun writeToCache() {
        with(PersistentCache.Instance.getOrCreate(context)) {
            set(CACHE_KEY, value)
        }
    }
}
