/*
 * Opens a URL string in another app. Strings starting with "intent" are parsed into an Intent, and
 * anything else becomes a VIEW intent with the string as its data. A parse failure or a missing
 * handler is logged as a warning instead of being thrown.
 */
package jp.co.solsalix.opengate.ui.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.norsatix.log.Log

import java.net.URISyntaxException

fun Context.showURLActivity(urlString: String) {
    if (urlString.startsWith("intent")) {
        processIntentURLScheme(urlString)
    } else {
        processCustomURLScheme(urlString)
    }
}

private fun Context.processIntentURLScheme(urlString: String) {
    val intent: Intent? = try {
        Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME)
    } catch (e: URISyntaxException) {
        null
    }

    // parseUri threw URISyntaxException, so nothing is launched.
    if (intent == null) {
        Log.w("EXGATE_LIB", "Intent URL not supported: ${urlString}")
        return
    }

    // With the explicit component and selector removed, the target is resolved only from the
    // intent's own fields and must accept browsable links.
    intent.addCategory(Intent.CATEGORY_BROWSABLE)
    intent.component = null
    intent.selector = null

    try {
        this.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.w("EXGATE_LIB", "Intent URL not supported: ${urlString}", e)
    }
}

private fun Context.processCustomURLScheme(urlString: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(urlString)
    // MULTIPLE_TASK with NEW_TASK starts a fresh task on every launch, and NEW_TASK also lets a
    // non-Activity Context start it.
    intent.flags = Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

    try {
        this.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.w("EXGATE_LIB", "Custom URL not supported: ${urlString}", e)
    }
}
