/*
 * Keeps a string-keyed map in memory, backed by a private app file written with Java
 * serialization. The constructor loads the file once; each set or delete then rewrites the whole
 * map to the file, while get only reads memory. When an existing file fails to load with an
 * IOException, the file is deleted and the error is either rethrown or logged, depending on the
 * constructor flag.
 */
package com.norsatix.exgate.lib.api.cache

import android.content.Context
import com.norsatix.log.Log
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

open class FileCache(private val context: Context, private val fileName: String, private val raiseExceptionWhenLoadFailure: Boolean) {
    private var cache: HashMap<String, Any?> = HashMap()

    init {
        load()
    }

    private fun load() {
        val file = context.getFileStreamPath(fileName)
        // With no file yet, the map starts empty.
        if (!file.exists()) {
            return
        }
        try {
            ObjectInputStream(context.openFileInput(fileName)).use { inputStream ->
                cache = inputStream.readObject() as HashMap<String, Any?>
            }
        } catch (e: IOException) {
            deleteFile() // Reset the cache file if it cannot be loaded
            if (raiseExceptionWhenLoadFailure) {
                throw e
            } else {
                Log.e("EXGATE_LIB", "Failed to load cache: $fileName (deleted)", e)
            }
            return
        }
    }

    operator fun get(key: String): Any? = cache[key]

    operator fun set(key: String, value: Any?) {
        cache[key] = value
        saveCache()
    }

    fun delete(key: String) {
        cache.remove(key)
        saveCache()
    }

    private fun saveCache() {
        ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)).use { outputStream ->
            outputStream.writeObject(cache)
        }
    }

    fun deleteFile() {
        context.deleteFile(fileName)
    }
}
