/*
 * Gives the extension of a URL path's last segment, e.g. "pdf" for "/docs/a.pdf?v=2".
 */
package jp.co.solsalix.opengate.ui.util

import java.net.URL

import org.apache.commons.io.FilenameUtils

val URL.extension: String
    get() = FilenameUtils.getExtension(this.path)
