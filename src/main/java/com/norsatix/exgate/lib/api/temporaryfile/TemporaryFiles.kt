/*
 * Keeps an in-memory registry of TemporaryFile objects found by id. Entries are created on demand,
 * and removing one also deletes its file on disk.
 */
package com.norsatix.exgate.lib.api.temporaryfile

import android.content.Context

object TemporaryFiles {

    private val files = ArrayList<TemporaryFile>()

    fun get(fileId: String): TemporaryFile? {
        return files.find { it.fileId == fileId }
    }

    fun getOrCreateAndAppend(fileId: String, context: Context): TemporaryFile {
        var file = get(fileId)
        if (file == null) {
            file = TemporaryFile(fileId, context)
            this.append(file)
        }
        return file
    }

    /**
     * Adds without checking ids, so if two entries share an id, get and remove only reach the
     * first one.
     */
    fun append(temporaryFile: TemporaryFile) {
        files.add(temporaryFile)
    }

    fun remove(fileId: String) {
        val file = get(fileId) ?: return
        file.deleteFile()
        files.remove(file)
    }

}
