/*
 * Parses an incoming link into setup parameters, such as auto-accept period and password, tenant
 * code, login credentials and action, and into a server base URL. When the link carries a
 * non-empty p parameter, every getter reads from the decrypted URI instead of the original;
 * otherwise the original query is used directly.
 */
package com.norsatix.exgate.lib.api.external

import android.net.Uri

import com.norsatix.exgate.lib.api.crypt.AES128
import com.norsatix.exgate.lib.api.crypt.Base64
import com.norsatix.exgate.lib.api.utils.StringUtils
import com.norsatix.log.Log

class URLScheme(private val uri: Uri) {

    val autoAcceptPeriod: String?
        get() = getQueryParameter("autoAcceptPeriod")

    val autoAcceptPassword: String?
        get() = getQueryParameter("autoAcceptPassword")

    val tenantCode: String?
        get() = getQueryParameter("tenantCode")

    val loginName: String?
        get() = getQueryParameter("loginName")

    val loginPassword: String?
        get() = getQueryParameter("loginPassword")

    val action: String?
        get() = getQueryParameter("action")

    private fun getQueryParameter(parameterName: String) : String? {
        return resolvedUri.getQueryParameter(parameterName)
    }

    private val encryptedParameters: String?
        get() = uri.getQueryParameter("p")

    // The "p" parameter, when present, carries the whole query encrypted.
    private val resolvedUri: Uri
        get() {
            if (!StringUtils.isEmpty(encryptedParameters)) {
                // Prefixing a scheme lets Uri.parse split the decrypted text into host, port, path
                // and query; the decryption runs again on each access.
                val decryptedUriString = "exgate://" + AES128.decrypt(Base64.decode(encryptedParameters), "<URL_SCHEME_KEY>")
                // Only the part before '?' is logged, so query values stay out of the log.
                Log.d("EXGATE_LIB", "Decrypted url: ${decryptedUriString.substringBefore('?')}")
                return Uri.parse(decryptedUriString)
            }
            return uri
        }

    val serverUrl: String
        get() {
            val uri = resolvedUri
            val serverUrl = schemeFromParam + uri.host
            return (if (uri.port > 0)
                "$serverUrl:${uri.port}"
            else
                serverUrl) + uri.path
        }

    private val schemeFromParam: String

    private val useSSL: Boolean
        get() {
            val useSSL = getQueryParameter("useSSL")
            // Only "1" or "true" after trimming enable SSL; an absent value becomes "0", giving
            // plain http.
            return (useSSL ?: "0").trim() in arrayOf("1", "true")
        }

    init {
        // Fixed at construction from the resolved URI, so serverUrl keeps this scheme for the
        // object's life.
        schemeFromParam = if (useSSL) "https://" else "http://"
    }
}
