/*
 * Holds a persisted yes/no setting: createFromCache reads it from PersistentCache under CACHE_KEY,
 * and writeToCache stores it back.
 */
package com.norsatix.exgate.lib.api.settings

import android.content.Context
import com.norsatix.exgate.lib.api.cache.PersistentCache

@Suppress("MemberVisibilityCanBePrivate")
class AgreeToUsePhoneNumber(value: Boolean?, private val context: Context) {

    companion object {
        const val CACHE_KEY = "og.agree.to.use.phone.number"

        fun createFromCache(context: Context): AgreeToUsePhoneNumber {
            // A missing entry or a non-Boolean value becomes null here, and the value field turns
            // that into false.
            val value = PersistentCache.Instance.getOrCreate(context).get(CACHE_KEY) as? Boolean
            return AgreeToUsePhoneNumber(value, context)
        }
    }

    val value = value ?: false

    /**
     * Writes the defaulted value, so a null input is stored as false.
     */
    internal fun writeToCache() {
        with(PersistentCache.Instance.getOrCreate(context)) {
            set(CACHE_KEY, value)
        }
    }
}
