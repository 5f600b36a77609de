/*
 * Runs as a contents hook that reacts when a page URL begins with a configured prefix. On a match
 * it clears all cookies, asks the menu screen to show the menu again for the given MenuDto, and
 * steps the web view screen back. init must run before run and must receive at least one argument;
 * the first argument becomes the prefix and any others are ignored.
 */
package jp.co.solsalix.opengate.ui.contentshook;

import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.log.Log;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.ui.activity.MenuActivity;
import jp.co.solsalix.opengate.ui.activity.WebViewActivity;
import jp.co.solsalix.opengate.ui.webview.Cookies;

/**
 * Cookiesをクリアしてリクエストをリトライする.
 */
public class ClearCookiesAndRetry implements ContentsHook {
    /** 対象URL. **/
    private String targetUrl = null;

    @Override
    public void init(String[] args) {
        if(args == null || args.length == 0) {
            throw new RuntimeException("ClearCookiesAndRetryLoadOnRedirect hook needs 1 string arg.");
        }

        // Only the first CSV element is kept as the prefix.
        targetUrl = args[0];
    }

    /**
     * hookを実行する.
     *
     * @param url URL
     * @param menuDto メニュー
     */
    @Override
    @SuppressWarnings("PMD.GuardLogStatement")
    public void run(String url, MenuDto menuDto) {
        if(url == null || !url.startsWith(targetUrl)) {
            return;
        }

        Log.d(
                "EXGATE_LIB",
                "ClearCookiesAndRetryLoadOnRedirect: Access to '" + targetUrl + "' is detected. clear cookies and retry WebViewActivity."
        );

        // Cookie破棄して再アクセスする.
        Cookies.Companion.clearAll();
        // Cookies are cleared before these two calls so that whatever the menu screen and web view
        // load next runs without the old cookies.
        getMenuActivity().showMenuOnLocalProxyStopped(menuDto);
        getWebViewActivity().back();
    }

    /**
     * 現在表示中のWebViewActivityを取得する.
     *
     * @return WebViewActivity
     */
    private WebViewActivity getWebViewActivity() {
        // The cast relies on OpenGateApplication returning the current instance of the requested
        // class.
        return (WebViewActivity) OpenGateApplication.getCurrentActivity(WebViewActivity.class);
    }

    /**
     * 現在表示中のMenuActivityを取得する.
     *
     * @return MenuActivity
     */
    private MenuActivity getMenuActivity() {
        return (MenuActivity) OpenGateApplication.getCurrentActivity(MenuActivity.class);
    }
}
