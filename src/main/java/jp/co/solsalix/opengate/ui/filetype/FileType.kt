/*
 * Holds a MIME type and an optional extension for a file, built from a response MIME type and a
 * URL, and compares two such values loosely.
 */
package jp.co.solsalix.opengate.ui.filetype

import com.norsatix.log.Log

import java.net.MalformedURLException
import java.net.URL

import jp.co.solsalix.opengate.ui.util.extension

import kotlin.jvm.JvmStatic

class FileType(
    val mimeType: String,
    private val extension: String?,
) {
    companion object {
        const val MIME_TYPE_UNKNOWN = "application/octet-stream"

        @JvmStatic
        fun from(mimeType: String?, urlString: String): FileType {
            val url = try {
                URL(urlString)
            } catch (e: MalformedURLException) {
                Log.w("EXGATE_LIB", e)
                null
            }
            // A null MIME type becomes application/octet-stream, and a malformed URL logs a
            // warning and yields a null extension.
            return FileType(
                mimeType ?: MIME_TYPE_UNKNOWN,
                if (url != null) url.extension else null,
            )
        }
    }

    fun match(other: FileType): Boolean {
        // 検証対象が application/octet-stream の場合、
        // 検証相手の MIME タイプと合致しなくても無視して先に進むようにします。
        // かなりガバガバな検証ですが、現時点ではこのような対応をしています。
        val otherMimeType = other.mimeType
        if ((otherMimeType != MIME_TYPE_UNKNOWN) && (mimeType == otherMimeType))
            return true
        val ext = extension
        // Extensions are compared only when this side has one. For example, pdf matches pdf even
        // when the other side's MIME type is octet-stream.
        if (ext != null && ext == other.extension) return true
        return false
    }

    fun addExtension(fileName: String): String {
        return "$fileName.$extension"
    }
}
