/*
 * One process-wide FileCache over "cache.dat", created by the first getOrCreate call; later calls
 * ignore their context, and a load failure is rethrown from that call.
 */
package com.norsatix.exgate.lib.api.cache

import android.content.Context
import com.norsatix.log.Log

class PersistentCache private constructor(context: Context) : FileCache(context, "cache.dat", true) {
    companion object Instance {
        private var cache: PersistentCache? = null

        fun getOrCreate(context: Context): PersistentCache {
            if (cache == null) {
                Log.d("EXGATE_LIB", "PersistentCache instance created.")
                cache = PersistentCache(context)
            }
            return cache!!
        }
    }
}
