/*
 * Hands a downloaded file to an external app through an ACTION_VIEW intent. The intent is typed
 * with the first MIME type of this handler's expected file types, and the class supplies the
 * not-installed message the base class returns for this type.
 */
package jp.co.solsalix.opengate.ui.fileinteraction;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.norsatix.exgate.R;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.ui.filetype.ExpectedFileTypes;

/**
 * Citrixとのやり取り.
 */
class Citrix extends FileInteraction {
    @Override
    protected void start(Activity activity, WebView webview, String filePath) {
        Uri uri = Uri.parse("file://" + filePath);
        Intent citrixIntent = new Intent(Intent.ACTION_VIEW);
        citrixIntent.setDataAndType(uri, expectedFileTypes.firstMimeTypeString());

        // FLAG_ACTIVITY_NEW_TASKとURIの読み取り・書き込み権限付与フラグを設定する.
        citrixIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The ActivityNotFoundException that startActivity throws when no app can handle the
        // intent is not caught here.
        activity.startActivity(citrixIntent);
    }

    @Override
    protected String getMessageWhenNotAvailable() {
        return OpenGateApplication.getContext().getString(R.string.msgCitrixNotInstalled);
    }

    /**
     * This handler always reports itself as available, so FileInteraction.available returns true
     * for this type.
     */
    @Override
    protected boolean available() {
        return true;
    }

    /**
     * コンストラクタ.
     */
    Citrix() {
        // Ties this handler to its ExpectedFileTypes entry, which supplies the intent's MIME type.
        super(ExpectedFileTypes.CITRIX);
    }
}
