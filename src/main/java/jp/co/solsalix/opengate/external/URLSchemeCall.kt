/*
 * Wraps an Intent whose data URI is a URL-scheme call, exposes it as a URLScheme and reports
 * whether it requests activation. The constructor throws NotURLSchemeCallException when the intent
 * has no data, and canCreateBy turns that into a Boolean.
 */
package jp.co.solsalix.opengate.external

import android.content.Intent
import com.norsatix.exgate.lib.api.external.URLScheme

class URLSchemeCall(private val intent: Intent?) {
    companion object {
        fun canCreateBy(intent: Intent?): Boolean {
            return if (intent != null) {
                try {
                    URLSchemeCall(intent)
                    true
                } catch (@Suppress("UNUSED_VARIABLE") e: NotURLSchemeCallException) {
                    false
                }
            } else {
                false
            }
        }
    }

    class NotURLSchemeCallException: RuntimeException("This intent is not url scheme call")
    init {
        if (!hasURI()) {
            throw NotURLSchemeCallException()
        }
    }

    fun getUrlScheme(): URLScheme {
        // The !! relies on init having checked that data is present.
        return URLScheme(intent?.data!!)
    }

    fun isActivateRequest(): Boolean {
        return getAction() == Action.ACTIVATE
    }

    private fun getAction(): Action {
        // No action, or one that is not known, is a setup.
        val name = getUrlScheme().action?.uppercase() ?: return Action.SETUP
        // Compares against enum names after uppercasing, so "activate" maps to ACTIVATE while
        // "foo" falls back to SETUP.
        return Action.values().firstOrNull { it.name == name } ?: Action.SETUP
    }

    private fun hasURI(): Boolean {
        return intent?.data != null
    }
}
