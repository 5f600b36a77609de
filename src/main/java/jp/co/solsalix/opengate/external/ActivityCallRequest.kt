/*
 * Wraps an Intent that carries a URL in its "url" string extra and opens that URL through
 * showURLActivity. Construction throws NotActivityCallRequestException when the extra is absent.
 * canCreateBy probes by building an instance and catching that exception, and returns false for a
 * null intent.
 */
package jp.co.solsalix.opengate.external

import android.content.Context
import android.content.Intent
import jp.co.solsalix.opengate.ui.util.showURLActivity

class ActivityCallRequest (
    private val intent: Intent?,
    private val context: Context
) {
    companion object {
        const val INTENT_EXTRA_KEY_URL = "url"

        fun canCreateBy(intent: Intent?, context:Context): Boolean {
            return if (intent != null) {
                try {
                    ActivityCallRequest(intent, context)
                    true
                } catch (@Suppress("UNUSED_VARIABLE") e: NotActivityCallRequestException) {
                    false
                }
            } else {
                false
            }
        }
    }
    class NotActivityCallRequestException: RuntimeException("This intent is not activity call")
    init {
        if (!hasUri()) {
            throw NotActivityCallRequestException()
        }
    }

    fun getUriString(): String {
        // The !! relies on init having rejected intents without the extra.
        return getUriStringFromExtra()!!
    }

    fun callActivity() {
        context.showURLActivity(getUriString())
    }

    private fun hasUri(): Boolean {
        return getUriStringFromExtra() != null
    }

    private fun getUriStringFromExtra(): String? {
        return intent?.getStringExtra(INTENT_EXTRA_KEY_URL)
    }
}
