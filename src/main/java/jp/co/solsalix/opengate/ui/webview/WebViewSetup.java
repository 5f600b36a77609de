/*
 * Configures a WebView before use. It clears stored auth, form data and history, then enables
 * scripting, storage, zoom, multiple windows and mixed content. It wires in a new OGWebClient
 * together with the given chrome client and a service worker client. It then applies the copy
 * policy from the API and injects the blob interface and the start-of-document scripts.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.keys.CopyTextType;
import com.norsatix.exgate.lib.api.utils.StringUtils;

import jp.co.solsalix.opengate.api.OpenGateAPI;
import jp.co.solsalix.opengate.ui.webview.js.CustomClipboard;
import jp.co.solsalix.opengate.ui.webview.js.UploadLog;
import jp.co.solsalix.opengate.ui.webview.js.WSProxy;

public class WebViewSetup {

    public static void setup(final WebView webView, MenuDto menuDto, OGWebChromeClient ogWebChromeClient, final OpenGateAPI api) {
        // Requests focus so the page can take keyboard input right away.
        webView.requestFocus(View.FOCUS_DOWN);

        // Basic認証（NTLM含む）をWebViewに覚えさせない
        WebViewDatabase.getInstance(webView.getContext()).clearHttpAuthUsernamePassword();

        // Webページフォーム部にユーザーが入力したデータを保持しない
        webView.clearFormData();
        // Clearing history along with form data means the back stack starts empty for this menu.
        webView.clearHistory();

        // Javascripを有効化
        webView.getSettings().setJavaScriptEnabled(true);
        // ピンチズーム機能を有効化
        webView.getSettings().setBuiltInZoomControls(true);

        webView.getSettings().setSupportZoom(true);
        // ズームコントロールは非表示に
        webView.getSettings().setDisplayZoomControls(false);

        // WebStorage(localStorageなど)を有効化
        webView.getSettings().setDomStorageEnabled(true);

        // Webデータベースを有効化
        webView.getSettings().setDatabaseEnabled(true);
        // Storage goes under the app-private "webviewdb" directory, taken from the application
        // context so it is shared across activities.
        String databasePath = webView.getContext().getApplicationContext().getDir("webviewdb", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);

        // The user agent must be set before content loads, since it depends on the API's extra
        // setting.
        webView.getSettings().setUserAgentString(getUserAgentString(webView, menuDto, api));

        // WebViewに表示される画面の幅に合わせてWebコンテンツを拡大縮小して描画させる
        webView.getSettings().setLoadWithOverviewMode(true);
        // meta tagのviewportに合せた表示を行う
        webView.getSettings().setUseWideViewPort(true);
        // ページのパスワードを保存しない
        webView.getSettings().setSavePassword(false);
        // window.open() を有効化
        webView.getSettings().setSupportMultipleWindows(true);
        // 自動的にwindow.openができるようにする
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Each setup creates its own client, so the new-window flag and auth attempts are per
        // WebView.
        webView.setWebViewClient(new OGWebClient(menuDto, api, ogWebChromeClient));
        webView.setWebChromeClient(ogWebChromeClient);

        webView.getSettings().setGeolocationEnabled(true);

        // With copying disallowed, the long press is consumed by returning true, so no selection
        // menu appears and only a short notice is shown.
        if (api.copyTextType() == CopyTextType.DISAPPROVAL) {
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Toast.makeText(webView.getContext(), R.string.msgCopyTextDisabled, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        // Third-party cookies are enabled for this WebView only, not as a global setting.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // HTTPSページ内のHTTPコンテンツの読み込みを互換モードで許可する
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The controller is a process-wide singleton, so each setup replaces the service
            // worker client for all WebViews.
            ServiceWorkerController swController = ServiceWorkerController.getInstance();
            swController.setServiceWorkerClient(new OGServiceWorkerClient());
        }

        // Page scripts reach the blob interface through the global name "exgateBlobInterface".
        webView.addJavascriptInterface(new BlobInterface(webView.getContext()), "exgateBlobInterface");
        if (api.copyTextType() == CopyTextType.DISAPPROVAL) {
            WebViewExtensionsKt.addDocumentStartJavaScript(webView, CustomClipboard.Companion.getDisableScript(api));
        }
        // A missing proxy forward URL is passed as an empty string, so the script never receives
        // null.
        WebViewExtensionsKt.addDocumentStartJavaScript(webView,
                new WSProxy(
                        api,
                        api.getProxyForwardURL() == null ? "" : api.getProxyForwardURL(),
                        api.createProxyAuthToken()
                ).getValue());
        // The clipboard scripts are mutually exclusive because DISAPPROVAL and APPROVAL_APP_ONLY
        // are different values.
        if (api.copyTextType() == CopyTextType.APPROVAL_APP_ONLY) {
            WebViewExtensionsKt.addDocumentStartJavaScript(webView, CustomClipboard.Companion.getAppApprovalScript(api));
        }
        WebViewExtensionsKt.addDocumentStartJavaScript(webView, UploadLog.Companion.getInterceptorScript(api));
        WebViewExtensionsKt.addDocumentStartJavaScript(webView, UploadLog.Companion.getSendDataScript(api));
    }

    /**
     * ユーザーエージェント文字列を取得する。
     */
    private static String getUserAgentString(WebView webView, MenuDto menuDto, OpenGateAPI api) {
        // Starts from the WebView's own default user agent.
        String userAgentString = webView.getSettings().getUserAgentString();

        if (StringUtils.isEmpty(api.getAddUserAgent())) {
            // 追加設定が空の場合は何も付け加えない
            return userAgentString;
        }

        // Example: a default "Mozilla/5.0 ... Mobile" with extra "Ext/1" gives "Mozilla/5.0 ...
        // Mobile Ext/1".
        return userAgentString + " " + api.getAddUserAgent();
    }
}
