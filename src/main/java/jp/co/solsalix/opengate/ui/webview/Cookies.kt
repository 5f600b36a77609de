/*
 * Clears every cookie in the app's WebView cookie store, with no completion callback.
 */
package jp.co.solsalix.opengate.ui.webview

import android.webkit.CookieManager

class Cookies {
    companion object {
        fun clearAll() {
            val cookieManager: CookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
        }
    }
}
