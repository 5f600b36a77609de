/*
 * Reports whether a URL uses the blob scheme, ignoring case; a null URL gives false.
 */
package jp.co.solsalix.opengate.ui.util

import java.util.Locale

fun isBlobURL(url: String?): Boolean {
    if (url == null) return false
    return url.lowercase(Locale.ROOT).startsWith("blob:")
}
