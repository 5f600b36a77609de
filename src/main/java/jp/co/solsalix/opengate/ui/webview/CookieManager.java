/*
 * Adapts the HTTP client library's cookie hook to Android's WebView cookie store, so the library's
 * requests and WebView pages read and write the same cookies.
 */
package jp.co.solsalix.opengate.ui.webview;

public class CookieManager extends com.norsatix.http_client.CookieManager {
    @Override
    public String getCookie(String url) {
        return android.webkit.CookieManager.getInstance().getCookie(url);
    }

    @Override
    public void setCookie(String url, String value) {
        android.webkit.CookieManager.getInstance().setCookie(url, value);
    }
}
