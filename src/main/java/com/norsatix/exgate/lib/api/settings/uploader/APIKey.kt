/*
 * Wraps an uploader API key string that is read from and written to PersistentCache under
 * CACHE_KEY.
 */
package com.norsatix.exgate.lib.api.settings.uploader

import android.content.Context
import com.norsatix.exgate.lib.api.cache.PersistentCache

@Suppress("MemberVisibilityCanBePrivate")
class APIKey(val value: String, private val context: Context) {

    companion object {
        const val CACHE_KEY = "og.uploader.api.key"

        fun createFromCache(context: Context): APIKey? {
            val value = PersistentCache.Instance.getOrCreate(context).get(CACHE_KEY) as? String
            // Returns null when no String is cached, so an unset key stays distinct from any real
            // key.
            return if (value != null) APIKey(value, context) else null
        }
    }

    /**
     * Overwrites whatever is stored under CACHE_KEY.
     */
    internal fun writeToCache() {
        with(PersistentCache.Instance.getOrCreate(context)) {
            set(CACHE_KEY, value)
        }
    }
}
