/*
 * Opens URLs as new windows and injects document-start scripts on a WebView.
 */
package jp.co.solsalix.opengate.ui.webview

import android.os.Build
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

fun WebView.openUrlInNewWindow(url: String) {
    // From API 26 the URL goes to the chrome client as a new tab; with any other client type the
    // call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val client = this.webChromeClient
        if (client is OGWebChromeClient) {
            client.addNewTabbedWebViewFrom(url)
        }
    } else {
        // The URL is quoted as a string literal so it cannot break out of the script
        this.evaluateJavascript("window.open(${JSONObject.quote(url)});", null)
    }
}

fun WebView.addDocumentStartJavaScript(js: String) {
    // Returns silently when the WebView lacks document-start scripts; the "*" rule set applies the
    // script on every origin.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        return
    }

    WebViewCompat.addDocumentStartJavaScript(
        this,
        js,
        setOf("*")
    )

}
