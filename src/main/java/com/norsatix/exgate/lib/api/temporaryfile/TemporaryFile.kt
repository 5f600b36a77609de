/*
 * Represents one file in the temporary_files folder under the app cache dir, named by its id and
 * filled chunk by chunk. The companion creates random ids and clears the whole folder.
 */
package com.norsatix.exgate.lib.api.temporaryfile

import android.content.Context

import java.io.File
import java.util.UUID

class TemporaryFile (val fileId: String, private val context: Context) {

    var saveComplete = false
    var mimeType: String? = null
    var error: Boolean = false
    var errorDescription: String? = null

    private val rootDir
        get() = getRootDir(context)

    private val file
        get() = File(rootDir, fileId)

    val path: String
        get() {
            return file.absolutePath
        }

    fun append(bytes: ByteArray) {
        // The folder may not exist yet, or deleteAllFiles may have removed it, so it is recreated
        // before each write. Bytes are added at the end of the file, so chunks must arrive in
        // order.
        rootDir.mkdirs()
        file.appendBytes(bytes)
    }

    fun deleteFile() {
        file.delete()
    }

    companion object {

        fun getRootDir(context: Context): File {
            return File(context.cacheDir, "temporary_files")
        }

        fun create(context: Context): TemporaryFile {
            val fileId = UUID.randomUUID().toString()
            return TemporaryFile(fileId, context)
        }

        fun deleteAllFiles(context: Context) {
           val rootDir = getRootDir(context)
           // listFiles() is null when the directory has not been created yet
           for (f in rootDir.listFiles() ?: emptyArray()) {
               f.delete()
           }
           rootDir.delete()
       }

    }

}
