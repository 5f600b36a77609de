/*
 * Decides what happens when a WebView asks to download a URL: reject it, reopen it through the
 * page, preview it as a blob, or fetch it. The checks run in a fixed order. A URL that neither
 * parses nor is a blob is refused. A URL with a blank MIME type that differs from the URL the view
 * is loading is handed back to the page via window.open. Blob URLs go to BlobPreviewer. Any other
 * URL must pass the allowed-type check and the file-interaction check before URLDownloader runs.
 * Rejections show a toast posted through a Handler.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.app.Activity;
import android.os.Handler;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.norsatix.exgate.R;
import com.norsatix.log.Log;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

import jp.co.solsalix.opengate.ui.activity.AbstractBaseActivity;
import jp.co.solsalix.opengate.ui.fileinteraction.FileInteraction;
import jp.co.solsalix.opengate.ui.filetype.ExpectedFileTypes;
import jp.co.solsalix.opengate.ui.filetype.FileType;
import jp.co.solsalix.opengate.ui.util.IsBlobURLKt;
import jp.co.solsalix.opengate.ui.util.ProgressKt;
import jp.co.solsalix.opengate.ui.util.URLDownloader;

/**
 * One instance serves one WebView. The activity is stored as Activity but must be an
 * AbstractBaseActivity, because the toast methods cast it.
 */
public class OGDownloadListener implements DownloadListener {
    private WebView webView;
    private Activity activity;

    public OGDownloadListener(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, final String mimeType, long contentLength) {
        // Holds the URL the view is currently loading, which the blank-MIME check below compares
        // against.
        URLLoading loading = URLLoading.Companion.get(webView);
        Log.d("EXGATE_LIB", "OGDownloadListener" + this.hashCode() + "#onDownloadStart: "
                + url + ", WebView hash: " + webView.hashCode()
                + ", WebView url loading: " + loading.getValue());
        // The icon is hidden before any branch, so every return path leaves it hidden.
        ProgressKt.hideProgressIcon(webView.getContext());

        // java.net.URL has no handler for the blob scheme, so blob URLs pass only through the
        // isBlob half of isValidURL.
        if (!isValidURL(url)) {
            showMessageDownloadNotAllowed();
            return;
        }

        // Whitespace-only MIME types count as blank, for example "  ".
        final boolean mimeTypeIsBlank = mimeType == null || mimeType.trim().equals("");
        boolean urlLoadingValueChanged = url != null && !url.equals(loading.getValue());
        if (mimeTypeIsBlank && urlLoadingValueChanged) {
            // mimeTypeIsBlankがtrue、かつ、URLがloading中のURLと異なる場合は例外としてopenWindowでURLを開く。
            webView.loadUrl("javascript: window.open(" + JSONObject.quote(url) + ");");
            return;
        }

        // Blob URLs skip the FileType checks entirely.
        if (isBlob(url)) {
            new BlobPreviewer(url, webView).run();
            return;
        }

        FileType fileType = FileType.from(mimeType, url);

        // The two failures show different toasts: a disallowed type always shows the fixed
        // message, while an unavailable interaction shows a type-specific message, if one exists.
        if (isDownloadAllowed(fileType)) {
            if (isFileInteractionAvailable(fileType)) {
                doDownload(url, mimeType, contentLength);
            } else {
                showMessageFileInteractionNotAvailable(fileType);
            }
        } else {
            showMessageDownloadNotAllowed();
        }
    }

    private boolean isValidURL(String urlString) {
        return parseUrl(urlString) != null || isBlob(urlString);
    }

    private boolean isBlob(String urlString) {
        return IsBlobURLKt.isBlobURL(urlString);
    }

    /**
     * Returns null for a malformed URL after logging it, so callers treat null as "not a URL".
     */
    private URL parseUrl(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            // フォーマットが不正なURLの場合
            Log.w("EXGATE_LIB", e);
        }
        return null;
    }

    private void doDownload(String url, final String mimeType, long contentLength) {
        // The WebView's own user agent is used, not the userAgent argument passed to
        // onDownloadStart.
        String userAgent = webView.getSettings().getUserAgentString();
        new URLDownloader(activity, url, mimeType, contentLength, userAgent).execute();
    }

    private void showMessageDownloadNotAllowed() {
        // new Handler() binds to the calling thread's looper, so the toast runs later on that
        // thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ((AbstractBaseActivity) activity).showToast(R.string.msgDownloadNotAllowed);
            }
        });
    }

    private boolean isDownloadAllowed(FileType fileType) {
        return ExpectedFileTypes.isDownloadAllowed(fileType);
    }

    private boolean isFileInteractionAvailable(FileType fileType) {
        return FileInteraction.available(fileType);
    }

    private void showMessageFileInteractionNotAvailable(FileType fileType) {
        String message = FileInteraction.getMessageWhenNotAvailable(fileType);
        // A null message means no toast at all for that file type.
        if (message == null) return;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ((AbstractBaseActivity) activity).showToast(message);
            }
        });
    }
}
