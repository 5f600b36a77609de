package jp.co.solsalix.opengate.ui.webview;

import android.os.Handler;
import android.webkit.WebView;

/**
 * Stops a WebView that leaves the screen and destroys it on the handler's thread, so that calls
 * already queued on it run first.
 */
public class WebViewReset {

    public static void reset(final WebView webView, Handler handler) {
        webView.stopLoading();
        webView.loadUrl("about:blank");
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
                webView.removeAllViews();
                webView.destroy();
            }
        });
    }
}
