/*
 * Builds a bare WebView in the given context whose layout params fill its parent, with no client
 * or settings applied here.
 */
package jp.co.solsalix.opengate.ui.webview

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView

class WebViewFactory {

    companion object {
        fun create(context: Context) : WebView {
            return WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        }
    }

}
