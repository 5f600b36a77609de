/*
 * Keeps one progress bar per WebView in a shared map keyed by the WebView's hash code: create
 * registers one, get looks it up, and removeAll empties the map.
 */
package jp.co.solsalix.opengate.ui.webview

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar

class WebViewProgressBar private constructor(val progressBar: ProgressBar) {

    private fun initialize() {
        progressBar.max = MAX
        this.setProgress(0)
    }

    fun setProgress(progress: Int) {
        progressBar.progress = progress
        // Hidden only at exactly MAX, so 100 hides the bar while 99 or 0 keeps it shown.
        progressBar.visibility = if (progress == MAX) View.INVISIBLE else View.VISIBLE
    }

    companion object {
        private val instances = mutableMapOf<Int, WebViewProgressBar>()

        const val MAX = 100

        /**
         * @param progressBar プログレスバー
         */
        fun create(webView: WebView, progressBar: ProgressBar) {
            // A second create for the same WebView replaces the earlier entry.
            WebViewProgressBar(progressBar)
                .apply { initialize() }
                .let { instances[webView.hashCode()] = it }
        }

        /**
         * @param webView WebView
         */
        fun get(webView: WebView): WebViewProgressBar? {
            return instances[webView.hashCode()]
        }

        /**
         * 登録済みのプログレスバーをすべて破棄します。
         */
        @Synchronized
        fun removeAll() {
            instances.clear()
        }
    }

}
