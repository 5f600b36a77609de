/*
 * One process-wide FileCache over "cache_temporary.dat", created by the first getOrCreate call; a
 * load failure deletes the file, is only logged and leaves the cache empty.
 */
package com.norsatix.exgate.lib.api.cache

import android.content.Context
import com.norsatix.log.Log

class TemporaryCache private constructor(context: Context) : FileCache(context, "cache_temporary.dat", false) {
    companion object Instance {
        private var cache: TemporaryCache? = null

        fun getOrCreate(context: Context): TemporaryCache {
            if (cache == null) {
                Log.d("EXGATE_LIB", "TemporaryCache instance created.")
                cache = TemporaryCache(context)
            }
            return cache!!
        }
    }
}
