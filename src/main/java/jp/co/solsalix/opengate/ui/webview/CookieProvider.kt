package jp.co.solsalix.opengate.ui.webview

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

import kotlin.text.Regex

class CookieProvider(private val webView: WebView) {
    /**
     * The cookies of url, when it is on the host of the page that the WebView is loading; none for
     * another host.
     */
    @JavascriptInterface
    fun get(url: String): String {
        val target = url.replace(Regex("^(ws)(s?://)"), "http$2")
        val pageHost = URLLoading.get(webView)?.value?.let { Uri.parse(it).host }
        if (pageHost == null || !pageHost.equals(Uri.parse(target).host, ignoreCase = true)) {
            return ""
        }
        return CookieManager.getInstance().getCookie(target)
    }
}
