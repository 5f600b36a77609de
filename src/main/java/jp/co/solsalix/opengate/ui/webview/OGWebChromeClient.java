/*
 * Handles WebView chrome events for a tabbed browser screen. Each WebView carries its Tab as its
 * view tag; titles and favicons are pushed there, and a new window requested by a page becomes a
 * new tab whose WebView is wired with this same client. Page progress drives a progress icon and
 * bar. A completed load injects an asset script, and for JS-auth apps it also runs a login script
 * once per URL. JavaScript dialog results are collected so they can be cancelled together.
 * Geolocation, storage quota and console messages are also handled here.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.keys.OGConst;
import com.norsatix.exgate.lib.api.utils.ResourceUtils;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.solsalix.opengate.api.OpenGateAPI;
import jp.co.solsalix.opengate.ui.activity.WebViewActivity;
import jp.co.solsalix.opengate.ui.util.Clipboard;
import jp.co.solsalix.opengate.ui.util.ProgressKt;
import jp.co.solsalix.opengate.ui.util.UIUtils;
import jp.co.solsalix.opengate.ui.util.UploadLog;
import jp.co.solsalix.opengate.ui.webview.tabs.Tab;
import jp.co.solsalix.opengate.ui.webview.tabs.Tabs;

public class OGWebChromeClient extends WebChromeClient {
    /**
     * Keyed by page URL and shared by every tab this client serves; entries are added but never
     * removed in this class.
     */
    private final Map<String, Boolean> jsExecutedFlags = new HashMap<>();
    private final List<View> dialogs = new ArrayList<>();
    /**
     * Collects alert, confirm, beforeunload and prompt results so cancelJsResults can cancel them
     * in one pass.
     */
    private final List<JsResult> jsResults = new ArrayList<>();
    private final MenuDto menuDto;
    private final OpenGateAPI openGate;
    private final Tabs tabs;
    /**
     * Fixed at construction; the cast requires the current activity to be a WebViewActivity.
     */
    private WebViewActivity currentWebViewActivity;

    public OGWebChromeClient(MenuDto menuDto, OpenGateAPI openGate, Tabs tabs) {
        super();
        this.menuDto = menuDto;
        this.openGate = openGate;
        this.currentWebViewActivity = (WebViewActivity) openGate.getCurrentActivity();
        this.tabs = tabs;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Views passed here must carry their Tab as their tag; otherwise the cast fails.
        Tab tab = (Tab) view.getTag();
        // 上タブのタイトル
        tab.updateTitle(title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        Tab tab = (Tab) view.getTag();
        // 上タブのアイコン
        tab.updateFavicon(icon);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        Log.d("EXGATE_LIB", "OGWebChromeClient" +
                "#onProgressChanged: " + view.getUrl() + ", WebView hash: " + view.hashCode());

        // 100 marks a finished load. Any other value, including repeats below 100, shows the icon
        // again.
        if (newProgress == 100) {
            Log.d("EXGATE_LIB", "OGWebChromeClient" +
                    "#onProgressChanged(100%): " + view.getUrl());

            ProgressKt.hideProgressIcon(view.getContext());

            if (menuDto.applicationType == OGConst.APP_TYPE_JS_AUTH) {
                executeJs(view);
            }

            // Runs on every completed load, whatever the application type.
            overrideRevokeObjectURL(view);
        } else {
            Log.d("EXGATE_LIB", "OGWebChromeClient" +
                    "#onProgressChanged(" + newProgress + "%): " + view.getUrl());

            ProgressKt.showProgressIcon(view.getContext());
        }

        // Null for views that were never given a bar, in which case only the icon changes.
        WebViewProgressBar progressBar = WebViewProgressBar.Companion.get(view);
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
        }

        super.onProgressChanged(view, newProgress);
    }

    private void overrideRevokeObjectURL(WebView view) {
        String jsScript = ResourceUtils.getAssetAsString(openGate.getCurrentActivity(), "override-revoke-object-url.js");
        view.evaluateJavascript(jsScript, null);
    }

    /**
     * Skips the script when redirectHtml is empty, or when the URL already has a true flag. For
     * example, reloading the same page does not run the script twice.
     */
    private void executeJs(WebView view) {
        if (StringUtils.isEmpty(menuDto.redirectHtml)) {
            Log.w("EXGATE_LIB", "JavaScript is not set. cancel execute.");
            return;
        }

        Boolean jsExecuted = jsExecutedFlags.get(view.getUrl());
        if (jsExecuted != null && jsExecuted) {
            Log.d("EXGATE_LIB", "JavaScript is already executed on this page. cancel execute. URL: " + view.getUrl());
            return;
        }

        executeJsKitKat(view);
        Log.i("EXGATE_LIB", "JavaScript executed. URL: " + view.getUrl());

        // The flag is set right after evaluateJavascript is queued, without waiting for the
        // script's result.
        jsExecutedFlags.put(view.getUrl(), true);
    }

    private void executeJsKitKat(WebView view) {
        String jsFull = UIUtils.createJsBody(menuDto, openGate);
        view.evaluateJavascript(jsFull, null);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning true tells the WebView a window was created; resultMsg goes to the new tab.
        addNewTabbedWebView().receiveWebViewMessage(resultMsg);
        return true;
    }

    private Tab addNewTabbedWebView() {
        WebView webView = createNewWebView();
        return tabs.add(webView);
    }

    /**
     * Opens a URL in a new tab from app code rather than from a page request.
     */
    public void addNewTabbedWebViewFrom(String url) {
        WebView webView = addNewTabbedWebView().getWebView();
        webView.loadUrl(url);
    }

    private WebView createNewWebView() {
        WebView newWebView = new WebView(currentWebViewActivity);
        // Passing this client makes nested windows from the new tab become tabs too.
        WebViewSetup.setup(newWebView, menuDto, this, openGate);
        // A tab opened only to start a download is closed before the download is handled.
        newWebView.setDownloadListener(new OGDownloadListener(newWebView, currentWebViewActivity) {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // ダウンロード開始時にこのタブを閉じる
                closeTab(newWebView);
                super.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
            }
        });
        // Exposes the activity, cookies, clipboard and upload logging to pages in the new tab
        // under these script names.
        newWebView.addJavascriptInterface(currentWebViewActivity, "exgateJSI");
        newWebView.addJavascriptInterface(new CookieProvider(newWebView), "exgateCookieProvider");
        newWebView.addJavascriptInterface(new Clipboard(), "CallbackClipboard");
        newWebView.addJavascriptInterface(new UploadLog(openGate, menuDto), "CallbackUploadLog");
        // All new tabs share the activity's single progress bar.
        ProgressBar progressBar = currentWebViewActivity.findViewById(R.id.progressBar);
        WebViewProgressBar.Companion.create(newWebView, progressBar);

        return newWebView;
    }

    private void closeTab(View webView) {
        // Looks the Tab up from the view's tag, like the title and icon handlers.
        tabs.remove((Tab) webView.getTag());
        ProgressKt.hideProgressIcon(getSubWebView(webView).getContext());
    }

    @Override
    public void onCloseWindow(WebView window) {
        // A null window is skipped, but the log and super call still run.
        if (window != null) {
            closeTab(window);
        }
        Log.d("EXGATE_LIB", "OGWebChromeClient#onCloseWindow(): called");
        super.onCloseWindow(window);
    }

    private WebView getSubWebView(View window) {
        return new WebView(currentWebViewActivity);
    }

    public void removeAllSubWebView() {
        for (View sub : dialogs) {
            closeTab(sub);
        }
    }

    public WebView getTopWebView() {
        if (dialogs.size() == 0) {
            return null;
        }
        return getSubWebView(dialogs.get(0));
    }

    public void removeTopDialog() {
        WebView topDialog = getTopWebView();
        if (topDialog == null) {
            return;
        }
        closeTab((View) topDialog.getTag());
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        jsResults.add(result);
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        jsResults.add(result);
        return super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        jsResults.add(result);
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, final String message, final String defaultValue, final JsPromptResult result) {
        PromptDialog dialog = new PromptDialog(openGate, message, defaultValue, result);
        // defaultValue doubles as the fragment tag.
        dialog.show(currentWebViewActivity.getSupportFragmentManager(), defaultValue);

        jsResults.add(result);
        // True tells the WebView that PromptDialog owns the result.
        return true;
    }

    /**
     * Cancels every recorded result, then empties the list.
     */
    public void cancelJsResults() {
        for (JsResult result : jsResults) {
            result.cancel();
        }
        jsResults.clear();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The user decides for each origin, and the answer is not kept.
        new AlertDialog.Builder(currentWebViewActivity)
                .setMessage(currentWebViewActivity.getString(R.string.msgGeolocationPermission, origin))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                .setCancelable(false)
                .show();
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    @Deprecated
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalQuota, quotaUpdater);
        // Always grants 5 × 1024 × 1024 = 5,242,880 bytes, whatever estimatedSize was requested;
        // super runs first.
        quotaUpdater.updateQuota(5 * 1024 * 1024); // 5mb
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = String.format(
                Locale.getDefault(),
                "Console message of webView: %s, sourceId: %s, lineNumber: %d, level: %s",
                consoleMessage.message(),
                consoleMessage.sourceId(),
                consoleMessage.lineNumber(),
                consoleMessage.messageLevel().name()
        );
        Log.i("EXGATE_LIB", message);
        // The message is logged at info level and the result of the default handling is returned.
        return super.onConsoleMessage(consoleMessage);
    }
}
