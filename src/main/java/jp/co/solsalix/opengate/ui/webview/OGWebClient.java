/*
 * Decides where each URL opened in one WebView is loaded and follows its page lifecycle. Links
 * whose scheme is not http, https, file or about, and links that app links can take, go outside
 * the WebView. File-deliverer viewer and attachment links are moved into a new window. The page
 * callbacks drive the progress icon and bar and run content hooks. On the first finished load, a
 * flag flips that later decides whether the WebView counts as a fresh window. HTTP auth is
 * answered from stored credentials once per host and realm per page, otherwise through a dialog,
 * and an unknown HTTPS error through the proxy retries once with another SSL connector.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.keys.OGConst;
import com.norsatix.exgate.lib.api.utils.ResourceUtils;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.exgate.lib.proxy.LocalProxy;
import com.norsatix.log.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.solsalix.opengate.api.OpenGateAPI;
import jp.co.solsalix.opengate.diagnostics.CrashlyticsKeys;
import jp.co.solsalix.opengate.intent.AppLinksIntent;
import jp.co.solsalix.opengate.ui.activity.WebViewActivity;
import jp.co.solsalix.opengate.ui.contentshook.ContentsHookRunner;
import jp.co.solsalix.opengate.ui.util.Clipboard;
import jp.co.solsalix.opengate.ui.util.ProgressKt;
import jp.co.solsalix.opengate.ui.util.ShowURLActivityKt;

public class OGWebClient extends WebViewClient {

    /**
     * Realm sent by the proxy for NTLM; for this realm the user name is sent prefixed with the
     * realm and a colon.
     */
    private final static String REALM_NTLM_AUTH = "NTLM_VIA_EXGATE_PROXY";
    /**
     * Realm the proxy uses for its own login, answered with the API's proxy user and password
     * rather than the menu's.
     */
    private final static String REALM_PROXY_AUTH = "EXGATE_PROXY_AUTH";

    /**
     * Supplies the content login for basic auth and is passed to every content hook call.
     */
    private MenuDto menuDto = null;
    private OpenGateAPI api = null;

    /**
     * host#realm ごとに、保存済みの認証情報で認証を続行したかどうか。
     */
    private Map<String, Boolean> basicAuthProceedFlags = new HashMap<>();

    /** 自分のタブでURLを読み込む機能用の変数 */
    private boolean areAnyPagesLoadedFinished = false; // 何かのページを読み込み完了した後の読み込みかだけを示す。
    private OGWebChromeClient ogWebChromeClient;

    /**
     * The chrome client is only stored here; page routing uses the menu and API alone.
     */
    public OGWebClient(MenuDto menuDto, OpenGateAPI api, OGWebChromeClient ogWebChromeClient) {
        super();
        this.menuDto = menuDto;
        this.api = api;
        this.ogWebChromeClient = ogWebChromeClient;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads share the same logic, so newer and older WebView callbacks route URLs the
        // same way.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("EXGATE_LIB", "OGWebClient" + hashCode() + "#shouldOverrideUrlLoading: " + url
                + ", WebView hash: " + view.hashCode());
        // Returning true keeps the WebView from loading the URL itself; false lets it load
        // normally.
        if (url != null) {
            if (!canLoadInWebView(url)) {
                // WebViewで読み込めないスキームのURLは外部で開く
                ShowURLActivityKt.showURLActivity(view.getContext(), url);
                closeTabIfNew(view);
                return true;
            }

            // アプリリンクとして扱えるURLは外部アプリに渡す
            if (AppLinksIntent.Companion.available(url)) {
                AppLinksIntent.Companion.show(view.getContext(), url);
                closeTabIfNew(view);
                return true;
            }
        }

        // Reached for any web URL not taken by an app link; a null URL also reaches this check.
        if (shouldOpenInNewWindow(view, url)) {
            return true;
        }

        return false;
    }

    /**
     * タブを閉じる処理
     */
    private void closeTabIfNew(WebView view) {
        // Only a WebView that has not yet finished any page is closed, so a tab opened just for an
        // external link does not stay blank, while an established tab keeps its content.
        if (!willBeLoadedInNewWindow(view)) {
            return;
        }

        WebViewProgressBar progressBar = WebViewProgressBar.Companion.get(view);
        if (progressBar != null) {
            progressBar.setProgress(100);
        }
        // Closing through script lets the page's window-close handling remove the tab; the bar is
        // set to 100 first so it does not stay half drawn.
        view.evaluateJavascript("window.close()", null);
    }

    private boolean shouldOpenInNewWindow(WebView view, String url) {
        // Only viewer or attachment URLs are candidates for a new window.
        if (!isFileDelivererViewerUrl(url) && !isAttachmentUrl(url)) {
            return false;
        }

        // Skipping when already in a fresh window, or when the current page is itself a viewer,
        // stops a viewer link from opening window after window.
        if (willBeLoadedInNewWindow(view) || isFileDelivererViewerUrl(view.getUrl())) {
            return false;
        }

        Log.i("EXGATE_LIB",
                "This url is file-deliverer viewer, and not loaded in new window. We need to load the url in new window!");
        WebViewExtensionsKt.openUrlInNewWindow(view, url);
        return true;
    }

    /**
     * 添付ファイルURLリストに含まれるURLかどうか
     */
    private boolean isAttachmentUrl(String url) {
        for (String attachmentUrl : api.getAttachmentUrlList()) {
            if (!StringUtils.isEmpty(attachmentUrl) && url.startsWith(attachmentUrl)) {
                return true;
            }
        }
        return false;
    }

    private boolean willBeLoadedInNewWindow(WebView view) {
        // True until onPageFinished runs once on this client, so a WebView still on its first load
        // is treated as a new window.
        return !areAnyPagesLoadedFinished;
    }

    /*
     * ファイルデリバラーでファイル表示をするURLかどうか。
     */
    private boolean isFileDelivererViewerUrl(String url) {
        Uri parsedUrl = Uri.parse(url);
        Uri parsedServerUrl = Uri.parse(api.getServerUrl());
        return parsedServerUrl.getScheme().equals(parsedUrl.getScheme())
                && parsedServerUrl.getHost().equals(parsedUrl.getHost())
                && parsedServerUrl.getPort() == parsedUrl.getPort()
                && parsedUrl.getPath().startsWith("/getfile")
                && parsedUrl.getQueryParameter("cf") == null;
    }

    private boolean canLoadInWebView(String url) {
        boolean acceptableUrl = false;
        if (url.startsWith("http:")) {
            acceptableUrl = true;
        } else if (url.startsWith("https:")) {
            acceptableUrl = true;
        } else if (url.startsWith("file:")) {
            acceptableUrl = true;
        } else if (url.startsWith("about:")) {
            acceptableUrl = true;
        }
        return acceptableUrl;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        final String message = "OGWebClient#onReceivedSslError(): SSL error " + error.getPrimaryError() + ". canceled.";
        Log.e("EXGATE_LIB", message);
        // The default WebViewClient handling cancels the load, which matches the logged
        // "canceled".
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Records the URL as browser context for crash reports before anything else can fail.
        CrashlyticsKeys.Companion.getOrCreate(view.getContext()).addForBrowser(url);

        Log.d("EXGATE_LIB", "OGWebClient" + hashCode() + "#onPageStarted(): " + url
                + ", WebView hash: " + view.hashCode());
        super.onPageStarted(view, url, favicon);

        // 読み込み中のURLをセットする
        URLLoading.Companion.get(view).setValue(url);
        // Hooks run after the loading URL is published, with the same menu as every other hook
        // call.
        runContentsHook("onPageStarted", url);

        // A fresh map per page lets each host and realm get one automatic credential attempt again
        // on every navigation.
        basicAuthProceedFlags = new HashMap<>();
        ProgressKt.showProgressIcon(view.getContext());

        // Catches viewer URLs that start loading without passing through shouldOverrideUrlLoading,
        // such as direct loadUrl calls; the load is stopped and the icon hidden because the URL
        // continues in a new window.
        if (shouldOpenInNewWindow(view, url)) {
            view.stopLoading();
            ProgressKt.hideProgressIcon(view.getContext());
        }

        // The bar is reset to 0 here and set to 100 in onPageFinished.
        WebViewProgressBar progressBar = WebViewProgressBar.Companion.get(view);
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("EXGATE_LIB", "OGWebClient" + hashCode() + "#onPageFinished(): " + url
                + ", WebView hash: " + view.hashCode());
        super.onPageFinished(view, url);

        runContentsHook("onPageFinished", url);
        ProgressKt.hideProgressIcon(view.getContext());
        // Puts the cache mode back to default after every load, so a different mode set before a
        // load lasts only for that load.
        view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // From now on this WebView no longer counts as a new window for closeTabIfNew and
        // shouldOpenInNewWindow.
        areAnyPagesLoadedFinished = true;

        WebViewProgressBar progressBar = WebViewProgressBar.Companion.get(view);
        if (progressBar != null) {
            progressBar.setProgress(100);
        }
    }

    private void runContentsHook(String hookName, String url) {
        ContentsHookRunner.getInstance().run(hookName, url, this.menuDto);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.d("EXGATE_LIB", "Receive basic auth host: " + host + ", realm: " + realm);

        // Key is host and realm joined by "#", such as "srv#EXGATE_PROXY_AUTH"; a missing entry
        // means no attempt yet on this page.
        Boolean proceeded = basicAuthProceedFlags.get(host + "#" + realm);
        if (proceeded == null) {
            proceeded = false;
        }

        // The proxy realm gets one automatic try; if the challenge repeats on the same page, the
        // credentials were refused, so it is cancelled rather than looped.
        if (REALM_PROXY_AUTH.equals(realm)) {
            if (proceeded == false) {
                Log.d("EXGATE_LIB", "This is EXGATE Proxy auth realm. Proceed with proxy user/pass.");

                handler.proceed(api.getProxyUserId(), api.getProxyPassword());
                proceeded = true;
            } else {
                handler.cancel();
            }
        } else if (menuDto.applicationType == OGConst.APP_TYPE_BASIC_AUTH && !proceeded) {
            Log.d("EXGATE_LIB", "Receive basic auth realm. Proceed with contents user/pass.");

            // コンテンツ用のBasic認証ログイン
            String loginId = menuDto.loginName;
            // Example: realm "NTLM_VIA_EXGATE_PROXY" with login "user1" sends
            // "NTLM_VIA_EXGATE_PROXY:user1".
            if (REALM_NTLM_AUTH.equals(realm)) {
                loginId = realm + ":" + loginId;
            }
            handler.proceed(loginId, menuDto.loginPassword);
            proceeded = true;
        } else {
            Log.d("EXGATE_LIB", "Receive basic auth realm. Show user and password input dialog.");

            showBasicAuthDialog(view, handler, host, realm);
        }

        // The dialog branch stores the flag unchanged, so a repeated challenge after a refused
        // menu login keeps showing the dialog.
        basicAuthProceedFlags.put(host + "#" + realm, proceeded);
    }

    private void showBasicAuthDialog(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Built on the API's current activity rather than the WebView's context, so that activity
        // must be alive when the challenge arrives.
        View layout = api.getCurrentActivity().getLayoutInflater().inflate(R.layout.web_basic_auth_dialog, null);
        EditText tUserName = layout.findViewById(R.id.Web_Basic_Auth_Dialog_tUserName);
        EditText tUserPass = layout.findViewById(R.id.Web_Basic_Auth_Dialog_tPassword);

        // ダイアログにカット・コピー・ペーストのアクションメニューを追加
        Clipboard.Companion.setupDialogActionMenu(tUserName, api);
        Clipboard.Companion.setupDialogActionMenu(tUserPass, api);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(api.getCurrentActivity());
        alertDialog.setTitle(R.string.Web_Basic_Auth_Dialog_title)
                .setView(layout)
                .setCancelable(false);
        // The dialog cannot be dismissed, so the handler is always ended by either OK or Cancel.
        alertDialog.setPositiveButton(R.string.bOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String userName = tUserName.getText().toString();
                String password = tUserPass.getText().toString();
                // Same NTLM prefix rule as the automatic menu login.
                if (REALM_NTLM_AUTH.equals(realm)) {
                    userName = realm + ":" + userName;
                }
                handler.proceed(userName, password);
            }
        });
        alertDialog.setNegativeButton(R.string.bCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        alertDialog.create().show();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e("EXGATE_LIB", "OGWebClient" + hashCode() + "#onReceivedError failingUrl: " + failingUrl
                + ", errorCode: " + errorCode + ", description: " + description
                + ", WebView hash: " + view.hashCode());

        // Only HTTPS failures take part in the connector switch; a null URL counts as non-HTTPS.
        boolean isHttpsError = failingUrl != null && failingUrl.startsWith("https://");

        // Retry path only on the first unknown error through the proxy; once the connector is
        // switched, a second such error falls to the error page.
        if (errorCode == ERROR_UNKNOWN
                          && isHttpsError && !LocalProxy.isSSLConnectorTypeSwitched && api.useProxyForward(menuDto)) {
            view.stopLoading();

            // 空のページで初期化する
            view.loadData("", "text/html; charset=utf-8", "utf-8");
            // The empty page is loaded before the switch so the failed content is not left showing
            // during the restart.
            LocalProxy.switchSSLConnectorType();

            // The current activity must be a WebViewActivity here, or the cast throws.
            WebViewActivity activity = (WebViewActivity) api.getCurrentActivity();
            activity.restartLocalProxy();
        } else {
            view.stopLoading();

            loadErrorPage(view);
            // Resetting after showing the error page means a later load starts again with the
            // first connector type.
            LocalProxy.resetSSLConnectorType();
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    private void loadErrorPage(WebView view) {
        // The error page comes from the app's "error.html" asset and replaces the failed page's
        // content.
        String error = ResourceUtils.getAssetAsString(api.getCurrentActivity(), "error.html");
        view.loadData(error, "text/html; charset=utf-8", "utf-8");
    }
}
