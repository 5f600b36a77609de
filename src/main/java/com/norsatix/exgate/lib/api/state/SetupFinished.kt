/*
 * Reads and writes a setup-finished flag in PersistentCache under CACHE_KEY: createFromCache loads
 * it and writeToCache stores it back.
 */
package com.norsatix.exgate.lib.api.state

import android.content.Context

import com.norsatix.exgate.lib.api.cache.PersistentCache

class SetupFinished (
    private val rawValue: Boolean?,
    private val context: Context
) {

    companion object {
        const val CACHE_KEY = "og.setup.finished"

        fun createFromCache(context: Context): SetupFinished {
            val cache = PersistentCache.Instance.getOrCreate(context)
            val value = cache.get(CACHE_KEY) as? Boolean
            return SetupFinished(value, context)
        }

    }

    val value: Boolean
        get() {
            // A missing entry or a stored value that is not a Boolean reads as false, and
            // writeToCache then stores that false.
            return rawValue ?: false
        }

    internal fun writeToCache() {
        PersistentCache.Instance.getOrCreate(context).set(CACHE_KEY, value)
    }

}
