/*
 * Holds a destination directory name persisted in PersistentCache, falling back to "archives" when
 * none is cached.
 */
package com.norsatix.exgate.lib.api.settings.filedeliverer

import android.content.Context
import com.norsatix.exgate.lib.api.cache.PersistentCache

@Suppress("MemberVisibilityCanBePrivate")
class DestDirName(value: String?, private val context: Context) {

    companion object {
        const val CACHE_KEY = "og.fileDeliverer.destDirName"

        fun createFromCache(context: Context): DestDirName {
            val value = PersistentCache.Instance.getOrCreate(context).get(CACHE_KEY) as? String
            return DestDirName(value, context)
        }
    }

    /**
     * A null from the cache or the caller becomes "archives", so value is never null.
     */
    val value = value ?: "archives"

    /**
     * Stores the resolved value, so a defaulted name is written out explicitly.
     */
    internal fun writeToCache() {
        with(PersistentCache.Instance.getOrCreate(context)) {
            set(CACHE_KEY, value)
        }
    }
}
