/*
 * These Robolectric tests drive WebViewActivity the way a user reaches it from the menu. Each test
 * edits the stub server's tenant data (menu entries, options, users) through ServerRule, calls
 * logIn, then calls open(row), which clicks that row in MenuActivity and builds the activity from
 * the intent it started. active() returns the single visible WebView in the layout. The tests take
 * that view's shadow to reach its WebViewClient, WebChromeClient, listeners and javascript
 * interfaces, call those callbacks directly, and check the URLs loaded, the scripts evaluated, the
 * dialogs and toasts shown, and what the stub server recorded.
 */
package jp.co.solsalix.opengate.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.biometric.Biometric;
import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.proxy.configurator.WebViewProxyConfigurator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.solsalix.opengate.AppRule;
import jp.co.solsalix.opengate.ServerRule;
import jp.co.solsalix.opengate.ui.contentshook.ContentsHook;
import jp.co.solsalix.opengate.ui.util.Clipboard;
import jp.co.solsalix.opengate.ui.webview.CookieProvider;
import jp.co.solsalix.opengate.ui.webview.PostRecordingWebView;
import jp.co.solsalix.opengate.ui.webview.ShadowServiceWorkerController;
import jp.co.solsalix.opengate.ui.webview.tabs.Tab;
import jp.co.solsalix.opengate.ui.webview.WebViewExtensionsKt;
import stub.exgate.ExgateServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Rule
    public AppRule app = new AppRule();
    /**
     * stub is the fake server: the tests edit its tenant maps (menu, options, users,
     * proxySettings) and read back what it recorded in proxied, logouts and uploads.
     */
    @Rule
    public ServerRule stub = new ServerRule();

    @Test
    public void contentsLoadAsTheirTypeAsks() {
        // Row 0 is a POST entry, so the activity posts the login name, password, terminal id and
        // the entry's key to the entry's URL, and it appends a suffix to the user agent.
        stub.logIn("taro", "taro-pass");
        WebViewActivity portal = open(0);
        // Shadow.extract returns the PostRecordingWebView shadow, whose postedUrl and postedData
        // hold the last post.
        PostRecordingWebView posted = Shadow.extract(active(portal));
        assertEquals(stub.url + "/contents/portal", posted.postedUrl);
        assertEquals("user=taro&pass=taro-pass&terminal=" + stub.api().getTerminalId() + "&key=portal-key", new String(posted.postedData));
        assertTrue(active(portal).getSettings().getUserAgentString().endsWith(" EXGATE demo"));

        // type 5, logged out of first in a hidden WebView
        Map<String, Object> expensesEntry = entry(1);
        // With shouldLogoutBeforeLoad set, a second, hidden WebView first loads logoutUrl. Its
        // {server} placeholder is replaced by the stub's URL.
        expensesEntry.put("shouldLogoutBeforeLoad", true);
        expensesEntry.put("logoutUrl", "{server}/contents/logout");
        stub.logIn("taro", "taro-pass");
        WebViewActivity expenses = open(1);
        ViewGroup layout = expenses.findViewById(com.norsatix.pdf.R.id.Web_vLayout);
        WebView logout = (WebView) layout.getChildAt(1);
        assertEquals(stub.url + "/contents/logout", shadowOf(logout).getLastLoadedUrl());
        // The visible WebView loads nothing until the logout view reports progress 100. Then it
        // loads the entry, and the helper view is removed, which leaves one child.
        assertNull(shadowOf(active(expenses)).getLastLoadedUrl());
        shadowOf(logout).getWebChromeClient().onProgressChanged(logout, 100);
        assertEquals(stub.url + "/contents/expenses", shadowOf(active(expenses)).getLastLoadedUrl());
        assertEquals(1, layout.getChildCount());

        // type 2, opened by the menu as type 5: its URL loaded with the parameters filled
        ExgateServer.list(stub.tenant().get("menu")).add(new HashMap<>(Map.of("id", 6, "displayName", "お知らせ", "applicationType", 2, "siteUrl", "{server}/contents/news?user=$EXGATE_LOGINNAME")));
        stub.logIn("taro", "taro-pass");
        assertEquals(stub.url + "/contents/news?user=taro", shadowOf(active(open(5))).getLastLoadedUrl());
    }

    @Test
    public void proxyEntriesLoadThroughTheLocalProxy() throws Exception {
        // With {server} as proxyURLForward, the local proxy forwards to the plain stub server.
        WebViewActivity web = openThroughLocalProxy("{server}");
        PostRecordingWebView posted = Shadow.extract(active(web));
        // The post is awaited rather than checked at once, because it comes only after the proxy
        // setting is applied.
        AppRule.await(() -> posted.postedUrl != null);
        assertEquals(stub.url + "/contents/portal", posted.postedUrl);

        // A request sent through the local proxy reaches the stub, which records its headers. The
        // proxy appends the proxy auth token to the user agent and adds the entry id and the
        // viewer list.
        assertEquals("<p>intranet</p>", new String(throughLocalProxy(stub.url + "/files/page.html").getInputStream().readAllBytes()));
        Map<String, String> arrived = stub.server.proxied.get(0);
        assertEquals(stub.url + "/files/page.html", arrived.get("url"));
        assertEquals(active(web).getSettings().getUserAgentString() + " " + stub.api().createProxyAuthToken(), arrived.get("user-agent"));
        assertEquals("1", arrived.get("x-exgate-contents-id"));
        assertEquals("pdf", arrived.get("x-exgate-available-viewers"));
    }

    @Test
    public void integrationProxyEntriesGoToTheReverseUrlOverTls() throws Exception {
        // INTEGRATION makes the proxy forward to the TLS server and carry the target URL in
        // x-exgate-request-url, instead of as the request URL used in the test above.
        ExgateServer.map(stub.server.data.get("proxySettings")).put("type", "INTEGRATION");
        WebViewActivity web = openThroughLocalProxy("{secureServer}");
        assertEquals(stub.server.secureUrl(), stub.api().getProxyForwardURLAsReverseDynamic());

        assertEquals("<p>intranet</p>", new String(throughLocalProxy(stub.url + "/files/page.html").getInputStream().readAllBytes()));
        Map<String, String> arrived = stub.server.proxied.get(0);
        assertEquals(stub.url + "/files/page.html", arrived.get("x-exgate-request-url"));
        assertEquals(active(web).getSettings().getUserAgentString() + " " + stub.api().createProxyAuthToken(), arrived.get("user-agent"));
        assertEquals("1", arrived.get("x-exgate-contents-id"));
        assertEquals("pdf", arrived.get("x-exgate-available-viewers"));
    }

    /** Opens the first entry as a proxy-forward one, with the tenant's proxyURLForward as given, once the local proxy is set. */
    private WebViewActivity openThroughLocalProxy(String proxyUrlForward) {
        Map<String, Object> options = ExgateServer.map(stub.tenant().get("options"));
        options.put("enableProxyOption", true);
        options.put("useProxyOption", true);
        options.put("proxyURLForward", proxyUrlForward);
        // Row 0's useProxy flag, together with the enable and use options above, routes that entry
        // through the local proxy.
        entry(0).put("useProxy", true);
        stub.server.addFile("/files/page.html", "text/html", "<p>intranet</p>".getBytes());
        stub.logIn("taro", "taro-pass");
        // The configurator's setting is cleared first, so the await below can tell when this
        // screen has set its own.
        WebViewProxyConfigurator.Companion.setCurrentSetting(null);

        WebViewActivity web = open(0);
        AppRule.await(() -> WebViewProxyConfigurator.Companion.getCurrentSetting() != null);
        assertEquals("localhost", WebViewProxyConfigurator.Companion.getCurrentSetting().getHost());
        return web;
    }

    private static HttpURLConnection throughLocalProxy(String url) throws Exception {
        // The port is read from the setting the activity applied, so call this only after
        // openThroughLocalProxy has returned.
        int port = WebViewProxyConfigurator.Companion.getCurrentSetting().getPort();
        // The connection goes straight to the local proxy's port on loopback, while the setting's
        // host reads localhost.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        connection.setReadTimeout(20000); // the local proxy itself waits for the remote one without limit
        return connection;
    }

    @Test
    public void newWindowsBecomeTabsAfterTheActiveOne() {
        stub.logIn("taro", "taro-pass");
        WebViewActivity web = open(0);
        ViewGroup tabBar = web.findViewById(R.id.Web_tabs);
        WebView first = active(web);
        // With a single tab, the tab scroller stays hidden. It becomes visible once a second tab
        // exists.
        assertEquals(View.GONE, web.findViewById(R.id.Web_vScroll).getVisibility());

        // onCreateWindow returns the new WebView through the transport carried in the message, as
        // the platform expects.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = first.new WebViewTransport();
        // The call passes isDialog false and isUserGesture true.
        shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, message);
        WebView second = active(web);
        assertNotSame(first, second);
        assertSame(second, ((WebView.WebViewTransport) message.obj).getWebView());
        assertEquals(View.VISIBLE, web.findViewById(R.id.Web_vScroll).getVisibility());

        // Clicking the first tab makes it active again, so the next new window is inserted right
        // after it, at index 1, and not at the end.
        tabBar.getChildAt(0).performClick();
        assertSame(first, active(web));
        WebViewExtensionsKt.openUrlInNewWindow(first, stub.url + "/getfile?t=x");
        WebView third = active(web);
        assertEquals(stub.url + "/getfile?t=x", shadowOf(third).getLastLoadedUrl());
        assertEquals(3, tabBar.getChildCount());
        assertSame(((Tab) third.getTag()).getTabLayout(), tabBar.getChildAt(1));

        // Closing the third tab, at index 1, activates the second. Closing the second, now at
        // index 1, returns to the first, and the scroller hides again.
        tabBar.getChildAt(1).findViewById(R.id.Web_Tab_close).performClick();
        assertSame(second, active(web));
        tabBar.getChildAt(1).findViewById(R.id.Web_Tab_close).performClick();
        assertSame(first, active(web));
        assertEquals(1, tabBar.getChildCount());
        assertEquals(View.GONE, web.findViewById(R.id.Web_vScroll).getVisibility());
        // The closed WebView is destroyed in a posted task, so the main looper must run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(third).wasDestroyCalled());
    }

    @Test
    public void passwordChangeKeepsTheNewPasswordThenLeaves() {
        stub.logIn("taro", "taro-pass");
        // With biometric login on, the new password is stored both as the login password and in
        // the cache, and then the screen finishes.
        new Biometric(AppRule.context()).setEnabled(true);
        WebViewActivity web = open(0);
        web.onPasswordChanged("new-pass");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("new-pass", stub.api().getLoginPassword());
        assertEquals("new-pass", stub.api().getLoginPasswordFromCache());
        assertTrue(web.isFinishing());

        List<Object> menu = ExgateServer.list(stub.tenant().get("menu"));
        menu.clear();
        // A type 7 entry is the password-change page. When a password change comes from it, the
        // app goes to LoginActivity and the server logs out once.
        menu.add(new HashMap<>(Map.of("id", 9, "displayName", "パスワード変更", "applicationType", 7, "siteUrl", "{server}/passwordChange")));
        ((Map<String, Object>) ((Map<String, Object>) stub.tenant().get("users")).get("taro")).put("password", "new-pass");
        // The user's password in the tenant was updated on the line above, so this login with the
        // new password succeeds.
        stub.logIn("taro", "new-pass");
        WebViewActivity change = open(0);
        change.onPasswordChanged("newer-pass");
        assertEquals(LoginActivity.class.getName(), AppRule.awaitStarted(change).getComponent().getClassName());
        AppRule.await(() -> stub.server.logouts.size() == 1);
    }

    @Test
    public void copyModesFollowTheEntry() {
        // copyToClipboard "3" gives row 0 the app's own copy menu. "1" on row 1 disables copying,
        // which the end of this test shows.
        entry(0).put("copyToClipboard", "3");
        entry(1).put("copyToClipboard", "1");
        stub.logIn("taro", "taro-pass");

        WebViewActivity appOnly = open(0);
        RoboMenu menu = new RoboMenu(appOnly);
        // These items stand in for the menu a WebView text selection would show: copy, cut and
        // paste.
        for (int title : new int[] {android.R.string.copy, android.R.string.cut, android.R.string.paste}) {
            menu.add(0, title, 0, appOnly.getString(title));
        }
        FakeActionMode mode = new FakeActionMode(appOnly, menu);
        // onActionModeStarted replaces copy and cut with the app's own items and drops paste,
        // which leaves two items.
        appOnly.onActionModeStarted(mode);
        assertEquals(2, menu.size());
        assertNotNull(menu.findItem(R.id.my_copy));
        assertNotNull(menu.findItem(R.id.my_cut));
        ((RoboMenuItem) menu.findItem(R.id.my_copy)).click();
        // Copy asks the page's script for the selection. The callback receives a JSON string,
        // which is unquoted and unescaped into the app's clipboard, and the action mode is then
        // finished.
        assertEquals("window.exgate.clipboard.copy()", shadowOf(active(appOnly)).getLastEvaluatedJavascript());
        shadowOf(active(appOnly)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"社外\\n秘\"");
        assertEquals("社外\n秘", Clipboard.Companion.getClipboardText());
        assertTrue(mode.finished);
        // a cut that gives nothing leaves the app's clipboard as it was
        ((RoboMenuItem) menu.findItem(R.id.my_cut)).click();
        // A cut whose script returns null does not overwrite the app's clipboard.
        shadowOf(active(appOnly)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("社外\n秘", Clipboard.Companion.getClipboardText());

        // with text in the app's clipboard, paste is offered and hands it to the page
        RoboMenu again = new RoboMenu(appOnly);
        // This item has id 1 and the paste title. After the activity handles the menu, the lookup
        // below finds it as my_paste.
        again.add(0, 1, 0, appOnly.getString(android.R.string.paste));
        appOnly.onActionModeStarted(new FakeActionMode(appOnly, again));
        ((RoboMenuItem) again.findItem(R.id.my_paste)).click();
        // Paste hands the clipboard text to the page as a quoted script argument, with the line
        // break escaped again.
        assertEquals("window.exgate.clipboard.paste('社外\\n秘')", shadowOf(active(appOnly)).getLastEvaluatedJavascript());

        WebViewActivity disapproved = open(1);
        WebView view = active(disapproved);
        // With copying disabled, a long click is consumed and a toast is shown.
        assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
        assertEquals(disapproved.getString(R.string.msgCopyTextDisabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void basicAuthIsAnsweredByRealmAndType() {
        stub.logIn("taro", "taro-pass");
        WebView expenses = active(open(1));
        WebViewClient client = shadowOf(expenses).getWebViewClient();

        RecordingAuthHandler proxy = new RecordingAuthHandler();
        // The proxy auth realm is answered with the proxy credentials once. A second request for
        // the same host and realm is cancelled.
        client.onReceivedHttpAuthRequest(expenses, proxy, "proxy.example", "EXGATE_PROXY_AUTH");
        assertEquals("proxy-user:proxy-pass", proxy.answer);
        RecordingAuthHandler again = new RecordingAuthHandler();
        client.onReceivedHttpAuthRequest(expenses, again, "proxy.example", "EXGATE_PROXY_AUTH");
        assertEquals("cancel", again.answer);

        RecordingAuthHandler contents = new RecordingAuthHandler();
        // Any other realm on row 1 is answered with that entry's stored credentials. On row 0 the
        // user is asked in a dialog instead.
        client.onReceivedHttpAuthRequest(expenses, contents, "expenses.example", "Expenses");
        assertEquals("expenses-user:expenses-pass", contents.answer);

        WebView portal = active(open(0));
        RecordingAuthHandler asked = new RecordingAuthHandler();
        shadowOf(portal).getWebViewClient().onReceivedHttpAuthRequest(portal, asked, "portal.example", "Portal");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.Web_Basic_Auth_Dialog_tUserName)).setText("taro");
        ((EditText) dialog.findViewById(R.id.Web_Basic_Auth_Dialog_tPassword)).setText("secret");
        // The main looper is idled so the dialog's answer reaches the handler before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("taro:secret", asked.answer);

        RecordingAuthHandler cancelled = new RecordingAuthHandler();
        // A different realm opens a new dialog, and its negative button cancels the request.
        shadowOf(portal).getWebViewClient().onReceivedHttpAuthRequest(portal, cancelled, "portal.example", "Other");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", cancelled.answer);
    }

    @Test
    public void otherSchemesLeaveAndErrorsShowTheErrorPage() {
        // fileUpload "1" turns file choosing off, as the onShowFileChooser check below shows.
        entry(0).put("fileUpload", "1");
        stub.logIn("taro", "taro-pass");
        WebViewActivity web = open(0);
        WebView view = active(web);
        // A non-web scheme is handed to an ACTION_VIEW intent. Returning true stops the WebView
        // from loading it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:0312345678"));
        Intent call = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:0312345678", call.getDataString());

        // A load error replaces the page with an error page loaded by loadData.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", stub.url + "/x");
        assertTrue(shadowOf(view).getLastLoadData().data.contains("ページを表示できませんでした"));

        assertFalse(shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> { }, null));
        assertEquals(web.getString(R.string.msgFileUploadNotAllowed), ShadowToast.getTextOfLatestToast());

        // service workers' requests go out through the app's HTTP client
        stub.server.addFile("/sw/data.json", "application/json", "{\"ok\":true}".getBytes());
        // The shadow exposes the service worker client the activity registered. Its intercept
        // fetches the URL itself and returns the status and mime type in a WebResourceResponse.
        WebResourceResponse response = ShadowServiceWorkerController.client().shouldInterceptRequest(get(stub.url + "/sw/data.json"));
        assertEquals(200, response.getStatusCode());
        assertEquals("application/json", response.getMimeType());
    }

    @Test
    public void pagesGetTheCookiesOfTheirOwnHostOnly() {
        stub.logIn("taro", "taro-pass");
        WebView view = active(open(0));
        // The page is started on intranet.example before cookies exist. The provider reads the
        // cookies when get is called.
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://intranet.example/app/", null);
        CookieManager.getInstance().setCookie("https://intranet.example/", "session=1");
        CookieManager.getInstance().setCookie("https://mail.example/", "mail=2");

        // The provider answers only for the started page's host. mail.example has a cookie but
        // still gets an empty string.
        CookieProvider cookies = (CookieProvider) shadowOf(view).getJavascriptInterface("exgateCookieProvider");
        assertEquals("session=1", cookies.get("wss://intranet.example/socket"));
        assertEquals("", cookies.get("wss://mail.example/socket"));
    }

    @Test
    public void hooksNamedWithEmptyParenthesesRun() {
        // The option key names the WebView event plus an index. Its value is a class name followed
        // by empty parentheses, and the class is still loaded and run.
        ExgateServer.map(stub.tenant().get("options")).put("contents.hook.android.onPageStarted.1", RecordingHook.class.getName() + "()");
        stub.logIn("taro", "taro-pass");
        WebView view = active(open(0));
        shadowOf(view).getWebViewClient().onPageStarted(view, stub.url + "/contents/start", null);
        assertEquals(stub.url + "/contents/start", RecordingHook.started);
    }

    /** A contents hook that records the URL it ran for. */
    public static class RecordingHook implements ContentsHook {
        /**
         * The field is static so the test can read what the app's own instance recorded. Nothing
         * here resets it between tests.
         */
        static String started;

        @Override
        public void init(String[] args) {
        }

        @Override
        public void run(String url, MenuDto menuDto) {
            started = url;
        }
    }

    @Test
    public void locationGoesOnlyToPagesThatTheUserAllows() {
        stub.logIn("taro", "taro-pass");
        WebView view = active(open(0));
        Boolean[] allowed = new Boolean[1];
        // The callback records the allow flag. It stays null until the user answers the dialog
        // that names the origin.
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", (origin, allow, retain) -> allowed[0] = allow);
        assertNull(allowed[0]);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("https://maps.example"));
        // The negative button denies the request, so allow arrives as false.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(allowed[0]);
    }

    @Test
    public void anOpenPromptIsDroppedWhenTheScreenIsRecreated() {
        stub.logIn("taro", "taro-pass");
        // The controller is kept so that this same screen can be recreated below.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, menuIntent(0)).setup();
        WebView view = active(controller.get());
        // The prompt is shown as a dialog fragment tagged with the prompt's default value, which
        // is the tag the lookup uses.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, stub.url, "名前は？", "taro", new JsPromptResult(result -> { }));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("taro"));

        // After recreate, the restored prompt fragment is removed rather than shown again.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("taro"));
    }

    @Test
    public void cameraPhotosReachThePageAndLateResultsAreDropped() {
        // fileUpload "0" allows file choosing, unlike "1" in the test above.
        entry(0).put("fileUpload", "0");
        stub.logIn("taro", "taro-pass");
        WebViewActivity web = open(0);
        WebView view = active(web);
        Uri[][] chosen = new Uri[1][];
        // The params ask for images. The chooser starts an activity for a result, and its request
        // code is reused below.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> chosen[0] = uris, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        }));
        int requestCode = shadowOf(web).getNextStartedActivityForResult().requestCode;

        // the camera answers with an intent that carries no data
        web.onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
        // An OK result with no data is taken as a camera photo, which gives a single content Uri
        // under the app's file provider authority.
        assertEquals(1, chosen[0].length);
        assertEquals("jp.oneoffice.safegate.provider", chosen[0][0].getAuthority());
        // as after the screen was recreated, no page waits for this one
        web.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
    }

    /**
     * A minimal GET with no headers and no gesture, in the form a service worker's request takes.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Returns the menu entry map at that index. The tests put keys into it before calling logIn.
     */
    private Map<String, Object> entry(int index) {
        return ExgateServer.map(ExgateServer.list(stub.tenant().get("menu")).get(index));
    }

    /** An HTTP auth request's handler that records its answer. */
    private static class RecordingAuthHandler extends HttpAuthHandler {
        /**
         * Null until the activity answers. It then holds "cancel" or the user name and password
         * joined by a colon.
         */
        String answer;

        @Override
        public void proceed(String username, String password) {
            answer = username + ":" + password;
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    /** The text-selection action mode the WebView would start. */
    private static class FakeActionMode extends ActionMode {
        private final Activity activity;
        private final Menu menu;
        /**
         * Set by finish, which the app's copy handler calls to close the selection.
         */
        boolean finished;

        FakeActionMode(Activity activity, Menu menu) {
            this.activity = activity;
            this.menu = menu;
        }

        @Override public Menu getMenu() { return menu; }
        @Override public MenuInflater getMenuInflater() { return activity.getMenuInflater(); }
        @Override public void finish() { finished = true; }
        @Override public void setTitle(CharSequence title) { }
        @Override public void setTitle(int resId) { }
        @Override public void setSubtitle(CharSequence subtitle) { }
        @Override public void setSubtitle(int resId) { }
        @Override public void setCustomView(View view) { }
        @Override public void invalidate() { }
        @Override public CharSequence getTitle() { return null; }
        @Override public CharSequence getSubtitle() { return null; }
        @Override public View getCustomView() { return null; }
    }

    /** Taps the menu's row and opens the WebView screen it asks for. */
    public static WebViewActivity open(int row) {
        // setup runs create through resume, so the screen has started loading its entry by the
        // time it is returned.
        return Robolectric.buildActivity(WebViewActivity.class, menuIntent(row)).setup().get();
    }

    /** What the menu starts when the given row is tapped. */
    private static Intent menuIntent(int row) {
        // A fresh menu screen is built on each call, and clicking the row's button makes it start
        // the WebView screen. The started intent is returned rather than run.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ((ViewGroup) menu.findViewById(R.id.Menu_vMenu)).getChildAt(row).findViewById(R.id.Web_bMenu).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    public static WebView active(WebViewActivity web) {
        ViewGroup layout = web.findViewById(com.norsatix.pdf.R.id.Web_vLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Hidden WebViews, such as background tabs or the logout helper, stay in the layout,
            // so the visible one is the active tab.
            if (layout.getChildAt(i).getVisibility() == android.view.View.VISIBLE) {
                return (WebView) layout.getChildAt(i);
            }
        }
        throw new AssertionError("no WebView shown");
    }
}
