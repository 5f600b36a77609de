/*
 * Shows one content item, described by a MenuDto, in a tabbed WebView. Content loads either right
 * away or after a local proxy reports through a broadcast that it has started. onCreate builds the
 * layout, the tabs, a chrome client that either supports or refuses uploads, and the JavaScript
 * bridges. With proxy forwarding on, onCreate only registers the receiver: onResume starts the
 * proxy, and the start broadcast points the WebView at the proxy and then loads the content.
 * File-chooser results come back through onActivityResult into the pending callback fields. back()
 * tears the web views down and finishes the activity.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.download.Downloader;
import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.keys.CopyTextType;
import com.norsatix.exgate.lib.api.keys.OGConst;
import com.norsatix.exgate.lib.api.keys.OGThemes;
import com.norsatix.exgate.lib.api.timeout.TimeoutManager;
import com.norsatix.exgate.lib.api.utils.ResourceUtils;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.exgate.lib.proxy.Config;
import com.norsatix.exgate.lib.proxy.LocalProxy;
import com.norsatix.exgate.lib.proxy.configurator.ProxySetting;
import com.norsatix.exgate.lib.proxy.configurator.WebViewProxyConfigurator;
import com.norsatix.exgate.lib.proxy.configurator.WebViewProxyConfiguratorFactory;
import com.norsatix.exgate.lib.proxy.remoteproxy.ForwardProxyConfig;
import com.norsatix.exgate.lib.proxy.remoteproxy.RemoteProxyType;
import com.norsatix.exgate.lib.proxy.remoteproxy.ReverseProxyConfig;
import com.norsatix.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jp.co.solsalix.opengate.ui.fileinteraction.FileInteraction;
import jp.co.solsalix.opengate.ui.filetype.FileType;
import jp.co.solsalix.opengate.ui.util.Clipboard;
import jp.co.solsalix.opengate.ui.util.UploadLog;
import jp.co.solsalix.opengate.ui.webview.CookieProvider;
import jp.co.solsalix.opengate.ui.webview.Cookies;
import jp.co.solsalix.opengate.ui.webview.OGDownloadListener;
import jp.co.solsalix.opengate.ui.webview.OGWebChromeClient;
import jp.co.solsalix.opengate.ui.webview.OGWebClient;
import jp.co.solsalix.opengate.ui.webview.URLLoading;
import jp.co.solsalix.opengate.ui.webview.WebViewFactory;
import jp.co.solsalix.opengate.ui.webview.WebViewProgressBar;
import jp.co.solsalix.opengate.ui.webview.WebViewReset;
import jp.co.solsalix.opengate.ui.webview.WebViewSetup;
import jp.co.solsalix.opengate.ui.webview.tabs.Tabs;

public class WebViewActivity extends AbstractBaseActivity implements Downloader, View.OnClickListener {

    /**
     * The two request codes tell onActivityResult which callback field to answer: the single-Uri
     * openFileChooser path or the Uri-array onShowFileChooser path.
     */
    private static final int FILECHOOSER_REQUEST_CODE = 1;
    private static final int FILECHOOSER_REQUEST_CODE_L = 2;
    /**
     * Pending page callbacks, one of each kind at a time. A new request answers the older one with
     * null before replacing it. onActivityResult answers the callback and clears the field, so a
     * late or repeated result finds null and is ignored.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageL;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, which
     * is the main thread. Posts from JavaScript bridge threads therefore run UI work there.
     */
    private Handler handler = new Handler();
    private Tabs tabs;

    /**
     * Kept from onCreate so startContents can restore the WebView's history after recreation
     * instead of loading the content again.
     */
    private Bundle savedInstanceState;
    private MenuDto menuDto;
    private OGWebChromeClient ogWebChromeClient;

    /**
     * Every caller relies on tabs having been created in onCreate; before that this throws.
     */
    private WebView getActiveWebView() {
        return tabs.getActive().getWebView();
    }

    //<editor-fold desc="Local Proxy">
    private LocalProxy localProxy;
    /**
     * While true, the next proxy start broadcast also calls startContents. The broadcast handler
     * clears it after the first start, and restartLocalProxy sets it again.
     */
    private boolean shouldAccessContentsAfterStartLocalProxy = true;
    /**
     * -1 marks the port as unknown, both before the first start broadcast and after a start
     * failure. onResume starts a proxy whenever forwarding is on and the port still equals this
     * value.
     */
    private static int LOCAL_PROXY_PORT_NOT_SET = -1;
    private int localProxyPort = LOCAL_PROXY_PORT_NOT_SET;
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * Set only by restartLocalProxy, so that the next stop broadcast starts a new proxy once the
     * WebView proxy settings are cleared.
     */
    private boolean shouldRestartLocalProxyAfterStop = false;
    /**
     * Created in a field initializer, so it exists before onCreate runs and before any broadcast
     * can reach the receiver.
     */
    private WebViewProxyConfigurator webViewProxyConfigurator = WebViewProxyConfiguratorFactory.INSTANCE.create(this);
    //</editor-fold>

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //region Activity Setup
        super.onCreate(savedInstanceState);
        // Read again later by restoreMenuDto and startContents, which run outside this method's
        // scope.
        this.savedInstanceState = savedInstanceState;
        super.setupTheme();
        // The legacy layout uses an action bar, with its options menu handled in
        // onOptionsItemSelected. The newer layout has its own button bar, which is wired to
        // onClick and themed here.
        if (isLegacyDesign) {
            setContentView(R.layout.web_old);
            super.setupActionBarDesign(R.id.Web_toolbar);
        } else {
            setContentView(R.layout.web);
            setupOnClickListener();
            setChangeButtonImage();
        }
        //endregion

        //region MenuDto Setup
        menuDto = (MenuDto) super.getStoreObject("og.menu.dto");
        // The stored object takes priority; the saved bundle is consulted only when the store
        // returned null.
        restoreMenuDto();
        //endregion

        //region Tabs Setup
        WebView webView = WebViewFactory.Companion.create(this);
        // The first WebView becomes the initial tab. The ids name the tab bar, the layout holding
        // the web views and the horizontal scroll view that setScrollChange later moves.
        tabs = Tabs.Companion.create(this, webView, R.id.Web_tabs, com.norsatix.pdf.R.id.Web_vLayout, R.id.Web_vScroll);

        // The black theme gets dark tab colours; every other theme gets the white set.
        if(api.getTheme() == OGThemes.BLACK){
            tabs.setDeactivateTextColorId(R.color.tab_deactive_text_black);
            tabs.setTabBackGroundColorId(R.color.tab_bar_background_black);
        } else {
            tabs.setDeactivateTextColorId(R.color.tab_deactive_text_white);
            tabs.setTabBackGroundColorId(R.color.tab_bar_background_white);
        }

        //endregion

        //region ChromeClient Setup
        if (api.canUploadFile()) {
            // Upload-enabled client: both chooser entry points launch a system picker and park the
            // page's callback until onActivityResult answers it.
            ogWebChromeClient = new OGWebChromeClient(menuDto, api, tabs) {

                @Override
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    // An earlier request still waiting is answered with null first, so that page
                    // does not stay blocked, and is then replaced.
                    if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    }

                    mUploadMessage = uploadMsg;
                    // Any MIME type that can be opened as a stream is offered; acceptType and
                    // capture are not used to narrow the picker.
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("*/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        startActivityForResult(Intent.createChooser(i,
                                getString(R.string.Web_chooseFile)),
                                FILECHOOSER_REQUEST_CODE);
                    } catch (ActivityNotFoundException exception) {
                        // With no app able to handle the picker, the field is cleared so that a
                        // stray result for this request code is ignored.
                        Log.w("EXGATE_LIB", exception);
                        mUploadMessage = null;
                    }
                }

                // These overloads carry no @Override. They forward to the three-argument form with
                // empty strings for the missing arguments.
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    openFileChooser(uploadMsg, acceptType, "");
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    openFileChooser(uploadMsg, "", "");
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    // Double check that we don't have any existing callbacks
                    if (mUploadMessageL != null) {
                        mUploadMessageL.onReceiveValue(null);
                        mUploadMessageL = null;
                    }
                    mUploadMessageL = filePathCallback;

                    // The page's own chooser intent is wrapped, and a camera capture is offered
                    // beside it as an initial intent. createCameraIntent also sets tempFileUri, so
                    // each opening prepares the file a camera result will point to.
                    Intent file = fileChooserParams.createIntent();
                    Intent photo = createCameraIntent();
                    Intent chooser = Intent.createChooser(file, getString(R.string.Web_chooseFile));
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photo});

                    try {
                        startActivityForResult(chooser, FILECHOOSER_REQUEST_CODE_L);
                    } catch (ActivityNotFoundException e) {
                        Log.w("EXGATE_LIB", e);
                        mUploadMessageL = null;
                        // Returning false reports that the chooser was not shown, so WebView does
                        // not wait on filePathCallback; the field was cleared just above.
                        return false;
                    }
                    return true;
                }
            };
        } else {
            // Upload-disabled client: every chooser entry point only shows a toast, and
            // onShowFileChooser returns false so WebView treats the chooser as not shown.
            ogWebChromeClient = new OGWebChromeClient(menuDto, api, tabs) {
                @Override
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    showFileUploadNotAllowedMessage();
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    openFileChooser(uploadMsg, acceptType, "");
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    openFileChooser(uploadMsg, "", "");
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    showFileUploadNotAllowedMessage();
                    return false;
                }

                private void showFileUploadNotAllowedMessage() {
                    showToast(R.string.msgFileUploadNotAllowed);
                }
            };
        }
        //endregion

        //region WebView Setup
        WebViewSetup.setup(getActiveWebView(), menuDto, ogWebChromeClient, api);

        // Without a MenuDto nothing can be loaded. The activity tears down and finishes, and the
        // early return skips the listeners, JavaScript bridges and proxy setup.
        if (menuDto == null) {
            Log.d("EXGATE_LIB", getClass().getSimpleName() + "/MenuDto is null! Back to previous page.");
            back();
            return;
        }

        setupDownloadListener();

        // Add JavaScript Interface
        getActiveWebView().addJavascriptInterface(this, "exgateJSI");
        // Each bridge object is registered under its own name, and only on the WebView that is
        // active now. The backToMenu, clearCookies and onPasswordChanged methods below are
        // reachable from page scripts through the activity itself.
        getActiveWebView().addJavascriptInterface(new CookieProvider(getActiveWebView()), "exgateCookieProvider");
        getActiveWebView().addJavascriptInterface(new Clipboard(), "CallbackClipboard");
        getActiveWebView().addJavascriptInterface(new UploadLog(api, menuDto), "CallbackUploadLog");

        //endregion

        //region ProgressBar Setup
        ProgressBar progressBar = findViewById(R.id.progressBar);
        // The progress bar is bound to the active WebView's loading progress.
        WebViewProgressBar.Companion.create(getActiveWebView(), progressBar);
        //endregion

        //region Proxy Setup
        if (api.proxyForwardEnabled(menuDto)) {
            // The content load is deferred: the receiver waits for the proxy start broadcast. The
            // proxy itself is started from onResume, which runs after onCreate returns.
            shouldAccessContentsAfterStartLocalProxy = true;
            registerReceiverForLocalProxy();
        } else {
            try {
                // Without forwarding, content loads straight away; any failure becomes an alert
                // rather than a crash.
                startContents();
            } catch (Exception e) {
                Log.e("EXGATE_LIB", e.getMessage(), e);
                alert(getString(R.string.msgUnknownError), null);
            }
        }
        //endregion

        HorizontalScrollView sv = findViewById(R.id.Web_vScroll);
        // Global layout fires on every layout pass, so the tab strip is scrolled back to the
        // active tab each time tabs are added or resized.
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setScrollChange(sv);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Under APPROVAL_APP_ONLY, an empty clipboard gets an empty plain-text clip each time the
        // window gains focus. getSystemService does the same on each clipboard lookup.
        if (api.copyTextType() == CopyTextType.APPROVAL_APP_ONLY) {
            if (hasFocus) {
                ClipboardManager cm = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null && !cm.hasPrimaryClip()) {
                    cm.setPrimaryClip(ClipData.newPlainText("", ""));
                }
            }
        }

    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Menu customisation is wrapped so that any exception shows an alert. super is called
        // afterwards so the system sees the already-rewritten menu.
        Log.i("onCreateActionMode", "This");
        try {
            onActionModeStartedPrivate(mode);
        } catch (Exception e) {
            Log.e("EXGATE_LIB", e.getMessage(), e);
            alert(getString(R.string.msgUnknownError), null);
        }

        super.onActionModeStarted(mode);
    }

    @Override
    public Object getSystemService(String name) {
        // This override runs for every service lookup through the activity. Only clipboard lookups
        // are altered, by seeding an empty clip when the clipboard has none.
        Object object = super.getSystemService(name);

        if (name.equals(Context.CLIPBOARD_SERVICE)) {
            Log.i("clipboard_getSystemService", name);

            ClipboardManager cm = (ClipboardManager) object;
            if (!cm.hasPrimaryClip()) {
                cm.setPrimaryClip(ClipData.newPlainText("", ""));
            }
        }
        return object;
    }

    private void setScrollChange(HorizontalScrollView sv) {
        // Scrolls horizontally to the left edge of the active tab's view and keeps the current
        // vertical offset.
        int xRight = tabs.getActive().getTabLayout().getLeft();
        sv.scrollTo(xRight, sv.getScrollY());
    }


    private void restoreMenuDto() {
        // The bundle fills in the DTO only when both a bundle exists and the store gave nothing. A
        // missing entry in the bundle leaves menuDto null.
        if (savedInstanceState != null && menuDto == null) {
            MenuDto dto = (MenuDto) savedInstanceState.getSerializable("og.menu.dto");
            if (dto != null) {
                menuDto = dto;
            }
        }
    }

    /**
     * Content Uri of the file the camera was last asked to write into. Each chooser opening
     * overwrites it, and receiveCameraResult hands it to the page.
     */
    private Uri tempFileUri;

    private Intent createCameraIntent() {
        // Names have one-second resolution. Two openings within the same second reuse one name,
        // and createTempFile then returns the existing file unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // FileProvider turns the private file into a content Uri the camera app may write to. The
        // authority must match the provider declared for the app, or getUriForFile throws.
        tempFileUri = FileProvider.getUriForFile(this, "jp.oneoffice.safegate.provider", createTempFile(sdf.format(new Date()) + ".jpg"));

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    private File createTempFile(String fileName) {
        // The file lives in a temp subdirectory of internal storage. An existing file is returned
        // as is, without being cleared.
        File tempFile = new File(getFilesDir(), "temp/" + fileName);
        if (!tempFile.exists()) {
            try {
                // Parent directories are created on first use. An IOException is rethrown
                // unchecked, so it leaves onShowFileChooser through createCameraIntent.
                tempFile.getParentFile().mkdirs();
                tempFile.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return tempFile;
    }

    private void registerReceiverForLocalProxy() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("EXGATE_LIB", "BroadcastReceiver#onReceive(): action -> " + intent.getAction());
                // Each broadcast carries the hash code of the proxy that sent it, and -1 stands
                // for "no proxy". Broadcasts from an earlier proxy, for example one stopped during
                // a restart, therefore do not change the current state.
                if (intent.getExtras().getInt("hashCode") != (localProxy == null ? -1 : localProxy.hashCode())) {
                    Log.d("EXGATE_LIB", "Hash codes in broadcast intent and current LocalProxy are not same. The broadcast ignored.");
                    return;
                }

                try {
                    // startsWith matches both start and start.failure. Success records the port;
                    // failure resets it to the sentinel. Either way setupForwardProxy runs, and
                    // after a failure it points the WebView at the remote proxy instead of
                    // localhost.
                    if (intent.getAction().startsWith("jp.co.solsalix.exgate.proxy.start")) { // broadcast on start proxy
                        if ("jp.co.solsalix.exgate.proxy.start".equalsIgnoreCase(intent.getAction())) {
                            localProxyPort = intent.getExtras().getInt("localProxyPort");
                        }
                        if ("jp.co.solsalix.exgate.proxy.start.failure".equalsIgnoreCase(intent.getAction())) {
                            localProxyPort = LOCAL_PROXY_PORT_NOT_SET;
                        }

                        // Runs once the configurator has applied the proxy settings, so the
                        // WebView is resumed and the content loaded only after traffic is routed.
                        setupForwardProxy(() -> {
                            resumeWebView();

                            if (shouldAccessContentsAfterStartLocalProxy) {
                                try {
                                    startContents();
                                } catch (Exception e) {
                                    Log.e("EXGATE_LIB", e.getMessage(), e);
                                    alert(getString(R.string.msgUnknownError), null);
                                }
                            }

                            // Cleared after the first start, so later start broadcasts only
                            // re-apply the proxy settings and do not reload the content.
                            shouldAccessContentsAfterStartLocalProxy = false;
                        });

                    } else { // broadcast on stop proxy

                        // Handles both stop and stop.failure: WebView proxy settings are cleared
                        // first, and a requested restart starts the new proxy only after that.
                        webViewProxyConfigurator.clear(() -> {
                            if (shouldRestartLocalProxyAfterStop) {
                                shouldRestartLocalProxyAfterStop = false;
                                startLocalProxy();
                            }
                            return null;
                        });
                    }
                } catch (Exception e) {
                    Log.e("EXGATE_LIB", e.getMessage(), e);
                    alert(getString(R.string.msgUnknownError), null);
                }

            }
        };

        // Listens for all four proxy actions; onReceive tells start from stop by the action
        // prefix.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.solsalix.exgate.proxy.start");
        filter.addAction("jp.co.solsalix.exgate.proxy.start.failure");
        filter.addAction("jp.co.solsalix.exgate.proxy.stop");
        filter.addAction("jp.co.solsalix.exgate.proxy.stop.failure");
        filter.addCategory("default");

        // From API 26 the flags overload exists, and the receiver is registered as not exported,
        // so other apps' broadcasts are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
    }

    private void startContents() throws Exception {
        // After recreation, the saved back-forward list is restored with the cache disabled
        // instead of loading the entry URL again. On a fresh start, the content is logged out
        // first when that is configured and a logout URL exists.
        if (savedInstanceState != null) {
            Log.d("EXGATE_LIB", "WebViewActivity#startContents():, WebView hash: " + getActiveWebView().hashCode());
            getActiveWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            getActiveWebView().restoreState(savedInstanceState);
        } else {
            //Logout
            if (menuDto.shouldLogoutBeforeLoad && !StringUtils.isEmpty(menuDto.logoutUrl)) {
                logoutFromContent();
            } else {
                loadContents();
            }
        }
    }

    private void loadContents() throws Exception {
        // Basic-auth, redirect and JS-auth apps all load just the site URL, while direct apps go
        // through setDirectRequest. Any other type loads nothing.
        if (menuDto.applicationType == OGConst.APP_TYPE_BASIC_AUTH || menuDto.applicationType == OGConst.APP_TYPE_WEB_REDIRECT) {
            api.loadSiteUrlOnly(getActiveWebView(), menuDto);
        } else if (menuDto.applicationType == OGConst.APP_TYPE_WEB_DIRECT) {
            api.setDirectRequest(getActiveWebView(), menuDto);
        } else if (menuDto.applicationType == OGConst.APP_TYPE_JS_AUTH) {
            api.loadSiteUrlOnly(getActiveWebView(), menuDto);
        }
    }

    private void logoutFromContent() {
        // A hidden WebView, set up like the main one, visits the logout URL. The real content
        // loads only after that visit completes or fails, and the helper view is then removed and
        // reset.
        WebView forLogout = new WebView(this);
        final ViewGroup vg = findViewById(com.norsatix.pdf.R.id.Web_vLayout);
        vg.addView(forLogout);
        forLogout.setVisibility(View.INVISIBLE);
        WebViewSetup.setup(forLogout, menuDto, ogWebChromeClient, api);
        forLogout.setWebViewClient(new OGWebClient(menuDto, api, ogWebChromeClient) {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The contents are loaded once, by whichever of error and completion comes first.
                if (forLogout.getParent() == null) {
                    return;
                }
                try {
                    Log.e("EXGATE_LIB", "Logout failure. Load contents.");
                    loadContents();
                } catch (Exception e) {
                    // Failures are rethrown unchecked from inside the WebView callback rather than
                    // shown as an alert.
                    throw new RuntimeException(e);
                }
                vg.removeView(forLogout);
                resetWebview(forLogout);
            }
        });
        forLogout.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 counts as completion. The parent check makes the error path and the
                // completion path load contents once between them, because whichever runs first
                // removes the view.
                if (newProgress == 100 && forLogout.getParent() != null) {
                    try {
                        Log.d("EXGATE_LIB", "Logout complete. Load contents.");
                        loadContents();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    vg.removeView(forLogout);
                    resetWebview(forLogout);
                }
            }
        });
        // The logout URL passes through decorateURL, like other content URLs.
        forLogout.loadUrl(api.decorateURL(menuDto, menuDto.logoutUrl));
    }


    //<editor-fold desc="JavaScript Interface">
    @JavascriptInterface
    public void backToMenu() {
        // Bridge methods are called on a WebView background thread, so the teardown is posted to
        // the main-thread handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                back();
            }
        });
    }

    @JavascriptInterface
    public void clearCookies() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Cookies.Companion.clearAll();
                showToast(R.string.msgClearCookie);
            }
        });
    }

    @JavascriptInterface
    public void onPasswordChanged(String password) {
        // Runs on the bridge thread. The new password is stored, and also cached when biometric
        // login is on. The activity then logs out when password change is the only allowed action,
        // otherwise it returns to the menu through the posted backToMenu.
        api.setLoginPassword(password);
        if (biometric.getEnabled()) {
            api.setLoginPasswordToCache(password);
        }
        if (api.isPasswordChangeOnly()) {
            logout("LOGOUT");
        } else {
            backToMenu();
        }
    }
    //</editor-fold>

    private void setupDownloadListener() {
        // Finished downloads come back to this activity through onDownloadFinish, since it
        // implements Downloader.
        getActiveWebView().setDownloadListener(new OGDownloadListener(getActiveWebView(), this));
    }

    private void setupOnClickListener() {
        findViewById(R.id.Web_bBack).setOnClickListener(this);
        findViewById(R.id.Web_bForward).setOnClickListener(this);
        findViewById(R.id.Web_bMenu).setOnClickListener(this);
        findViewById(R.id.Web_bReflash).setOnClickListener(this);
        findViewById(R.id.Web_bStop).setOnClickListener(this);
    }

    private void startLocalProxy() {
        try {
            // The reverse configuration is set first. When forward also applies, it overwrites
            // both fields, so forward takes precedence.
            Config config = new Config();

            if (api.useProxyForwardAsReverseDynamic(menuDto)) {
                ReverseProxyConfig reverseConf = new ReverseProxyConfig();
                reverseConf.url = api.getProxyForwardURLAsReverseDynamic();
                config.remoteProxyType = RemoteProxyType.REVERSE;
                config.remoteProxyConfig = reverseConf;
            }

            if (api.useProxyForward(menuDto)) {
                URL proxyUrl = new URL(api.getProxyForwardURL());
                String remoteProxyHost = proxyUrl.getHost();
                // URL.getPort() is -1 when the URL names no port, so 80 is used then, whatever the
                // scheme. A URL ending in :8080 gives 8080.
                Integer remoteProxyPort = proxyUrl.getPort() > 0 ? proxyUrl.getPort() : 80;
                ForwardProxyConfig forwardConf = new ForwardProxyConfig();
                forwardConf.host = remoteProxyHost;
                forwardConf.port = remoteProxyPort;
                forwardConf.shouldTransformHttpToHttps = api.shouldTransformHttpToHttps();
                config.remoteProxyType = RemoteProxyType.FORWARD;
                config.remoteProxyConfig = forwardConf;
            }

            // These headers go into config.customHeaders. The contents id is sent only when it
            // differs from the default id.
            HashMap<String, String> headers = new HashMap<>();
            headers.put("User-Agent", getActiveWebView().getSettings().getUserAgentString());
            // May replace the User-Agent entry put just above when the configured auth key is the
            // user-agent header.
            this.addProxyAuthHeader(headers);
            headers.put("X-Exgate-Available-Viewers", "pdf");
            if (menuDto.idContents != OGConst.DEFAULT_ID_CONTENTS) {
                headers.put("X-Exgate-Contents-Id", String.valueOf(menuDto.idContents));
            }
            config.customHeaders = headers;

            // The error page is read from the error.html asset when requested. It is set through a
            // static method, not per instance, before the proxy starts.
            LocalProxy.setErrorPage(new LocalProxy.ErrorPage() {
                @Override
                public String getContent() {
                    return ResourceUtils.getAssetAsString(WebViewActivity.this, "error.html");
                }
            });

            config.httpClientTimeoutRead = 0;

            // The outcome arrives later as a start or start.failure broadcast. That broadcast's
            // hash code must match this new instance for the receiver to act on it.
            localProxy = LocalProxy.startNew(config);

        } catch (Exception e) {
            Log.e("EXGATE_LIB", e.getMessage(), e);
            alert(getString(R.string.msgUnknownError), null);
        }
    }

    private void addProxyAuthHeader(HashMap<String, String> headers) {
        String authHeaderKey = api.getProxyForwardAuthHeaderKey();
        String authToken = api.createProxyAuthToken();

        // Compared case-insensitively. For the user-agent key, the token is appended after a
        // space, so agent "A" with token "t" becomes "A t". Any other key carries the token as its
        // own header.
        if ("user-agent".equals(authHeaderKey.toLowerCase())) {
            headers.put("User-Agent", getActiveWebView().getSettings().getUserAgentString() + " " + authToken);
        } else {
            headers.put(authHeaderKey, authToken);
        }
    }

    private void stopLocalProxy() {
        // Completion arrives as a stop broadcast, which clears the WebView proxy and may start a
        // new proxy.
        if (localProxy != null) {
            localProxy.stop();
        }
    }

    private void setupForwardProxy(Runnable callback) throws Exception {

        String proxyForwardURLWithoutScheme = api.getProxyForwardURLAsReverseDynamic().replace("https://", "");

        if (localProxyPort != LOCAL_PROXY_PORT_NOT_SET) { // When local proxy started, webview traffic forwards to local proxy on port.
            webViewProxyConfigurator.set(new ProxySetting("localhost", this.localProxyPort), proxyForwardURLWithoutScheme, () -> {
                callback.run();
                return null;
            });
        } else { // When local proxy not using, webview traffic forwards to remote proxy.
            webViewProxyConfigurator.set(api.getProxyForwardURL(), proxyForwardURLWithoutScheme, () -> {
                callback.run();
                return null;
            });
        }
    }

    @Override
    public void onDownloadFinish(String downloadUrl, String mimeType, String title) {
        // The file type is decided from the MIME type and the URL, and FileInteraction opens the
        // file. When the download URL is the site or login URL, the activity also returns to the
        // menu.
        FileType fileType = FileType.from(mimeType, downloadUrl);
        FileInteraction.start(this, getActiveWebView(), fileType, title, api);

        if (isStartPageUrl(downloadUrl)) {
            back();
        }
    }

    private void resetWebview(WebView target) {
        // Resets the WebView through WebViewReset on the shared handler, then drops its
        // context-menu registration.
        WebViewReset.reset(target, handler);
        unregisterForContextMenu(target);
    }

    /**
     * Tears down the active tab: reset it, detach it from the layout, close sub-web-views and
     * pending JavaScript dialogs, then pause timers. pauseTimers applies to all WebViews in the
     * process.
     */
    private void resetWebview() {
        resetWebview(getActiveWebView());
        ((ViewGroup) findViewById(com.norsatix.pdf.R.id.Web_vLayout)).removeView(getActiveWebView());
        ogWebChromeClient.removeAllSubWebView();
        ogWebChromeClient.cancelJsResults();
        getActiveWebView().pauseTimers();
    }

    private boolean isStartPageUrl(String url) {
        // Exact string equality with no normalisation, so a URL that differs only by a trailing
        // slash does not match.
        return url.equals(menuDto.siteUrl) || url.equals(menuDto.loginUrl);
    }

    public void back() {
        // Tears down the WebView, empties the static URL-loading and progress-bar registries, and
        // finishes. finish only schedules the close, so setting the timeout flag afterwards still
        // happens before the activity goes away.
        resetWebview();
        URLLoading.Companion.removeAll();
        WebViewProgressBar.Companion.removeAll();
        // 前画面に戻る
        finish();
        TimeoutManager.isChangingActivity = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.web_menu, menu);
        setupOptionMenuItems(menu);
        return true;
    }

    private void setupOptionMenuItems(Menu menu) {
        // When started with the isUsedAsApp extra set to true, history back, forward and stop are
        // removed from the options menu.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("og.intent.extra.isUsedAsApp", false)) {
            menu.removeItem(R.id.Web_Menu_back);
            menu.removeItem(R.id.Web_Menu_forward);
            menu.removeItem(R.id.Web_Menu_stop);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown items return false so the framework can pass them on.
        switch (item.getItemId()) {
            case R.id.Web_Menu_back_to_menu:
                back();
                return true;
            case R.id.Web_Menu_reload:
                getActiveWebView().reload();
                return true;
            case R.id.Web_Menu_stop:
                getActiveWebView().stopLoading();
                return true;
            case R.id.Web_Menu_back:
                if (getActiveWebView().canGoBack()) {
                    goBack(getActiveWebView());
                }
                return true;
            case R.id.Web_Menu_forward:
                if (getActiveWebView().canGoForward()) {
                    getActiveWebView().goForward();
                }
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a WebView present, the back key steps back through history, or otherwise closes the
        // top chrome-client dialog. It always consumes the key, so it never leaves the activity by
        // itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WebView webView = getActiveWebView();
            if (webView == null) {
                if (getActiveWebView().canGoBack()) {
                    goBack(getActiveWebView());
                    return true;
                }
                back();
                return super.onKeyDown(keyCode, event);
            }

            if (webView.canGoBack()) {
                goBack(webView);
            } else {
                ogWebChromeClient.removeTopDialog();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // Goes back in history with the cache disabled.
    private void goBack(WebView target) {
        Log.d("EXGATE_LIB", "WebViewActivity#goBack():, WebView hash: " + target.hashCode());
        // The cache mode stays set on this WebView's settings, so later loads also skip the cache.
        target.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        target.goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Legacy path: a result exists only on RESULT_OK with an intent. A file-scheme result is
        // copied into app storage first. If the copy fails, a toast shows and the page receives
        // null.
        if (requestCode == FILECHOOSER_REQUEST_CODE) {
            if (mUploadMessage != null) {
                Uri result = null;
                if (intent != null && resultCode == RESULT_OK) {
                    result = intent.getData();
                }

                Log.d("EXGATE_LIB", "Receive file URL: " + result);
                if (shouldSaveFile(result)) {
                    result = saveFileAndGetUri(result);
                    if (result == null) {
                        showToast(R.string.Web_cantSelectFile);
                    }
                    Log.d("EXGATE_LIB", "Save file. URL: " + result);
                }

                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else if (requestCode == FILECHOOSER_REQUEST_CODE_L) {
            // After the activity is recreated, no page waits for the result.
            if (mUploadMessageL == null) {
                return;
            }
            // Cancelling answers the page with null, so it can open the chooser again.
            if (resultCode != Activity.RESULT_OK) {
                mUploadMessageL.onReceiveValue(null);
                mUploadMessageL = null;
                return;
            }

            // A camera started with EXTRA_OUTPUT may return no intent at all, so a null intent
            // counts as a camera capture.
            if (intent == null) {
                receiveCameraResult();
                return;
            }

            Uri result = intent.getData();
            ClipData clipData = intent.getClipData();

            // A single picked item arrives as data and goes through parseResult. Multiple items
            // arrive only as ClipData and are collected in order.
            if (result != null) {
                receiveFileChooserResult(resultCode, intent);
            } else if (clipData != null) {
                Uri[] results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
                mUploadMessageL.onReceiveValue(results);
                mUploadMessageL = null;
            } else {
                // A camera app may answer with an intent that carries no data.
                receiveCameraResult();
            }
        }
    }

    private void receiveCameraResult() {
        if (mUploadMessageL == null) {
            return;
        }
        // Answers with the Uri prepared by the most recent createCameraIntent, as a one-element
        // array.
        mUploadMessageL.onReceiveValue(new Uri[]{tempFileUri});
        mUploadMessageL = null;
    }

    private void receiveFileChooserResult(int resultCode, Intent intent) {
        if (mUploadMessageL == null) {
            return;
        }

        // parseResult reads the result intent's data; resultCode is already known to be RESULT_OK
        // here.
        Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
        mUploadMessageL.onReceiveValue(results);
        mUploadMessageL = null;
    }

    private boolean shouldSaveFile(Uri uri) {
        // Only file-scheme Uris are copied; null, content and any other scheme go to the page
        // unchanged.
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        if (!"file".equals(scheme)) {
            return false;
        }

        return true;
    }

    private Uri saveFileAndGetUri(Uri contentUri) {
        try {
            // URL-encoding makes the display name a single file name, since openFileOutput rejects
            // path separators. "a b/c" becomes "a+b%2Fc".
            String fileDisplayName = getFileDisplayName(contentUri);
            fileDisplayName = URLEncoder.encode(fileDisplayName, "UTF-8");
            File file = saveFile(contentUri, fileDisplayName);
            String path = file.getParentFile().getAbsolutePath();

            // Rebuilds a file Uri from the saved file's directory and the encoded name, which is
            // the path saveFile wrote to.
            return Uri.parse("file://" + path + "/" + fileDisplayName);

        } catch (Exception e) {
            Log.e("EXGATE_LIB", e.getMessage(), e);
            return null;
        }
    }

    private File saveFile(Uri contentUri, String fileName) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            // Copies the whole stream through a 1 MB buffer into an app-private file and returns
            // that file's path. Input is closed before output, and a close failure is rethrown
            // unchecked.
            bufferedInputStream = new BufferedInputStream(getContentResolver().openInputStream(contentUri));
            bufferedOutputStream = new BufferedOutputStream(openFileOutput(fileName, Context.MODE_WORLD_READABLE));

            final int BUFFER_SIZE = 1024 * 1024; // 1MB
            byte[] buf = new byte[BUFFER_SIZE];
            int readSize;
            while (-1 != (readSize = bufferedInputStream.read(buf))) {
                bufferedOutputStream.write(buf, 0, readSize);
            }

            bufferedOutputStream.flush();

            return getFileStreamPath(fileName);
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private String getFileDisplayName(Uri uri) {
        String result;
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, null, null, null, null);
            // With no cursor or no rows, the last path segment serves as the name. A
            // NullPointerException during the query falls back the same way.
            if (null == cursor || 1 > cursor.getCount()) {
                return uri.getLastPathSegment();
            }

            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (idx > -1) {
                result = cursor.getString(idx);
            } else {
                result = uri.getLastPathSegment();
            }
        } catch (NullPointerException e) {
            Log.w("EXGATE_LIB", e.getMessage(), e);
            result = uri.getLastPathSegment();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public boolean shouldCheckTimeout() {
        // Opts this screen into the base class's timeout checks.
        return true;
    }

    @Override
    public void onTimeout() {
        // back is posted, so super.onTimeout runs before the teardown does.
        handler.post(new Runnable() {
            @Override
            public void run() {
                back();
            }
        });
        super.onTimeout();
    }

    @Override
    protected void onPause() {
        // Cookies are flushed to storage first, then the active WebView's timers and page are
        // paused.
        super.onPause();
        syncCookies();
        pauseWebView();
    }

    private void syncCookies() {
        CookieManager.getInstance().flush();
    }

    private void pauseWebView() {
        if (getActiveWebView() != null) {
            Log.d("EXGATE_LIB", "WebView paused.");

            getActiveWebView().pauseTimers();
            getActiveWebView().onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a timeout, back has already been posted, so nothing is restarted.
        if (timeoutManager.isTimeoutOccured) return;

        // With forwarding on and no known port, a new proxy is started, and the WebView resumes in
        // the start broadcast callback. Otherwise the WebView resumes directly.
        if (api.proxyForwardEnabled(menuDto) && localProxyPort == LOCAL_PROXY_PORT_NOT_SET) {
            startLocalProxy();
        } else {
            resumeWebView();
        }
    }

    private void resumeWebView() {
        if (getActiveWebView() != null) {
            Log.d("EXGATE_LIB", "WebView resumed.");

            getActiveWebView().resumeTimers();
            getActiveWebView().onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before the proxy stops, so this stop broadcast is not handled
        // and no restart follows.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        if (api.proxyForwardEnabled(menuDto)) {
            stopLocalProxy();
        }

        deleteTempDir();

        super.onDestroy();
    }

    public void restartLocalProxy() {
        // Both flags are set before stopping. The stop broadcast then starts a new proxy, and that
        // proxy's start broadcast reloads the content.
        shouldRestartLocalProxyAfterStop = true;
        shouldAccessContentsAfterStartLocalProxy = true;
        stopLocalProxy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("EXGATE_LIB", getClass().getSimpleName() + "/onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Saved under the same key restoreMenuDto reads. The WebView state goes into the same
        // bundle, which startContents restores.
        outState.putSerializable("og.menu.dto", menuDto);
        getActiveWebView().saveState(outState);
    }

    @Override
    public void onClick(View view) {
        // The new layout's buttons mirror the options menu: menu goes back, reload and stop act on
        // the active tab, and history moves only when possible.
        switch (view.getId()) {
            case R.id.Web_bMenu:
                back();
                break;
            case R.id.Web_bReflash:
                getActiveWebView().reload();
                break;
            case R.id.Web_bStop:
                getActiveWebView().stopLoading();
                break;
            case R.id.Web_bForward:
                if (getActiveWebView().canGoForward()) {
                    getActiveWebView().goForward();
                }
                break;
            case R.id.Web_bBack:
                if (getActiveWebView().canGoBack()) {
                    goBack(getActiveWebView());
                }
                break;
        }

    }

    //<editor-fold desc="Private Methods">
    private void setChangeButtonImage() {
        // The black theme selects dark bar colour and icons; every other theme gets the white set.
        int paneColor = 0;
        Drawable back = null;
        Drawable reload = null;
        Drawable forward = null;
        Drawable stop = null;
        Drawable menus = null;
        if (api.getTheme() == OGThemes.BLACK) {
            paneColor = getResources().getColor(R.color.navi_black);
            back = getResources().getDrawable(R.drawable.menu_back_black);
            reload = getResources().getDrawable(R.drawable.menu_refresh_black);
            forward = getResources().getDrawable(R.drawable.menu_forward_black);
            stop = getResources().getDrawable(R.drawable.menu_stop_black);
            menus = getResources().getDrawable(R.drawable.shape_rounded_corners_web_menu_button_black);
        } else {
            paneColor = getResources().getColor(R.color.navi_white);
            back = getResources().getDrawable(R.drawable.menu_back_white);
            reload = getResources().getDrawable(R.drawable.menu_refresh_white);
            forward = getResources().getDrawable(R.drawable.menu_forward_white);
            stop = getResources().getDrawable(R.drawable.menu_stop_white);
            menus = getResources().getDrawable(R.drawable.shape_rounded_corners_web_menu_button_white);
        }

        findViewById(R.id.Web_Navi).setBackgroundColor(paneColor);
        findViewById(R.id.Web_bBack).setBackground(back);
        findViewById(R.id.Web_bReflash).setBackground(reload);
        findViewById(R.id.Web_bForward).setBackground(forward);
        findViewById(R.id.Web_bStop).setBackground(stop);
        findViewById(R.id.Web_bMenu).setBackground(menus);

    }

    /**
     * Applies only under APPROVAL_APP_ONLY. The selection menu is rebuilt from the app's own menu
     * resource, keeping copy, cut and paste only where Clipboard allows them.
     */
    private void onActionModeStartedPrivate(ActionMode mode) throws Exception {
        if (api.copyTextType() == CopyTextType.APPROVAL_APP_ONLY) {

            if (mode == null) {
                return;
            }

            Menu menu = mode.getMenu();

            if (menu == null) {
                return;
            }

            Clipboard.EnabledMenuInfo enabledMenuInfo = Clipboard.Companion.getEnabledMenu(menu, api, getActiveWebView());

            // 一度メニューをクリアすることでデフォルトメニューを削除する
            menu.clear();
            // 個別にメニューを追加
            mode.getMenuInflater().inflate(R.menu.my_action_mode_menu, menu);
            // The enabled set is computed before menu.clear, because getEnabledMenu receives the
            // original menu.
            if (enabledMenuInfo.getCopy()) {
                Clipboard.Companion.setupCopyMenu(mode, getActiveWebView());
            } else {
                menu.removeItem(R.id.my_copy);
            }
            if (enabledMenuInfo.getCut()) {
                Clipboard.Companion.setupCutMenu(mode, getActiveWebView());
            } else {
                menu.removeItem(R.id.my_cut);
            }

            // Paste also needs non-empty clipboard text, so the empty clip seeded elsewhere hides
            // it.
            if (enabledMenuInfo.getPaste() && Clipboard.Companion.getClipboardText().length() != 0) {
                Clipboard.Companion.setupPasteMenu(mode, getActiveWebView());
            } else {
                menu.removeItem(R.id.my_paste);
            }
            // Asks the system to recompute the content rectangle, so the floating toolbar is laid
            // out for the changed menu.
            mode.invalidateContentRect();
        }
    }
//</editor-fold>
}
