package jp.co.solsalix.opengate.ui.webview

import android.webkit.CookieManager
import android.webkit.JavascriptInterface

import kotlin.text.Regex

class CookieProvider {
    @JavascriptInterface
    fun get(url: String): String {
        return CookieManager.getInstance().getCookie(
            url.replace(Regex("^(ws)(s?://)"), "http$2")
        )
    }
}
