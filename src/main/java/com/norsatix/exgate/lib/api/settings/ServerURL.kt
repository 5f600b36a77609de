/*
 * Wraps a server URL string that is loaded from and saved to PersistentCache under CACHE_KEY.
 */
package com.norsatix.exgate.lib.api.settings

import android.content.Context
import android.net.Uri
import com.norsatix.exgate.lib.api.cache.PersistentCache

@Suppress("MemberVisibilityCanBePrivate")
class ServerURL(val value: String, private val context: Context) {

    /**
     * Parses on every access, and Uri.parse does not validate, so a malformed string still gives a
     * Uri.
     */
    val asURI: Uri
        get() = Uri.parse(value)

    companion object {
        const val CACHE_KEY = "og.server.url"

        fun createFromCache(context: Context): ServerURL? {
            val value = PersistentCache.Instance.getOrCreate(context).get(CACHE_KEY) as? String
            // Returns null when nothing is cached or the entry is not a String, so callers must
            // handle an unset URL.
            return if (value != null) ServerURL(value, context) else null
        }
    }

    internal fun writeToCache() {
        with(PersistentCache.Instance.getOrCreate(context)) {
            set(CACHE_KEY, value)
        }
    }
}
