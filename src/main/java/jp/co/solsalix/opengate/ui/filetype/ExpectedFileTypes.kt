/*
 * Sorts a file into one of three fixed groups of accepted types, each a list of MIME type and
 * extension pairs. The static helpers try CITRIX, then PDF, then DOCUWORKS, and a group matches
 * when any of its entries matches through FileType.match. The first group that matches decides
 * whether a download is allowed and which extension is added to a file name.
 */
package jp.co.solsalix.opengate.ui.filetype

import kotlin.jvm.JvmStatic

class ExpectedFileTypes private constructor(private val fileTypes: Array<FileType>) {
    companion object {
        @JvmField val CITRIX = ExpectedFileTypes(FileType("application/x-ica", "ica"))
        @JvmField val PDF = ExpectedFileTypes(FileType("application/pdf", "pdf"))
        @JvmField val DOCUWORKS = ExpectedFileTypes(
            arrayOf(
                FileType(
                    "application/vnd.fujixerox.docuworks",
                    "xdw"
                ),
                FileType(
                    "application/vnd.fujixerox.docuworks.binder",
                    "xbd"
                ),
                FileType(
                    "application/vnd.fujixerox.docuworks.container",
                    "xct"
                )
            )
        )

        @JvmStatic
        fun get(fileType: FileType): ExpectedFileTypes? {
            // Order matters when an input fits two groups. For example, MIME application/pdf with
            // extension ica returns CITRIX, because CITRIX is tried first and matches on the
            // extension.
            return if (CITRIX.match(fileType)) {
                CITRIX
            } else if (PDF.match(fileType)) {
                PDF
            } else if (DOCUWORKS.match(fileType)) {
                DOCUWORKS
            } else {
                null
            }
        }

        @JvmStatic
        fun isDownloadAllowed(fileType: FileType): Boolean {
            return CITRIX.match(fileType) ||
                    PDF.match(fileType) ||
                    DOCUWORKS.match(fileType)
        }

        @JvmStatic
        fun addExtension(fileType: FileType, fileName: String): String {
            // The extension comes from the matching entry in the group, not from the input. For
            // example, "report" with a PDF match gives "report.pdf"; with no match the name is
            // returned unchanged.
            return get(fileType)?.addMatchedExtension(fileType, fileName) ?: fileName
        }
    }

    private constructor(fileType: FileType) : this(arrayOf(fileType))

    private fun matchedFileType(fileType: FileType): FileType? {
        fileTypes.forEach {
            if (it.match(fileType)) return it
        }
        return null
    }

    private fun match(fileType: FileType): Boolean {
        return matchedFileType(fileType) != null
    }

    private fun addMatchedExtension(fileType: FileType, fileName: String): String {
        return matchedFileType(fileType)?.addExtension(fileName) ?: fileName
    }

    fun firstMimeTypeString(): String {
        // Every group is built with at least one entry, so index 0 is always in range.
        return fileTypes[0].mimeType
    }
}
