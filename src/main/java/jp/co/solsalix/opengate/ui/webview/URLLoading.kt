/*
 * Keeps one mutable URL holder per WebView, keyed by the view's hashCode and created on first
 * lookup. Access is synchronized, and removeAll drops every holder.
 */
package jp.co.solsalix.opengate.ui.webview

import android.webkit.WebView

import java.util.HashMap

class URLLoading {
    var value: String? = null

    companion object {
        private val instances: MutableMap<Int, URLLoading> = HashMap()

        @Synchronized
        fun get(webView: WebView): URLLoading? {
            if (instances[webView.hashCode()] == null) {
                instances[webView.hashCode()] = URLLoading()
            }

            return instances[webView.hashCode()]
        }

        @Synchronized
        fun removeAll() {
            instances.clear()
        }
    }
}
