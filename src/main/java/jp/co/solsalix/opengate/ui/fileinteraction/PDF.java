/*
 * Opens a downloaded PDF in the app's own PDFActivity. The copy policy and the current clipboard
 * text are passed as extras, and the activity change is flagged so the timeout check skips it. The
 * api field is set only by the one-argument constructor, which FileInteraction.start uses each
 * time it rebuilds its PDF entry.
 */
package jp.co.solsalix.opengate.ui.fileinteraction;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.norsatix.exgate.lib.api.OpenGateAPI;
import com.norsatix.exgate.lib.api.keys.CopyTextType;
import com.norsatix.exgate.lib.api.timeout.TimeoutManager;
import com.norsatix.log.Log;

import jp.co.solsalix.opengate.ui.activity.PDFActivity;
import jp.co.solsalix.opengate.ui.filetype.ExpectedFileTypes;
import jp.co.solsalix.opengate.ui.util.Clipboard;

/**
 * PDFとのやり取り.
 */
class PDF extends FileInteraction {
    /** OpenGateAPI. **/
    private OpenGateAPI api;

    @Override
    @SuppressWarnings({ "PMD.GuardLogStatement" })
    protected void start(Activity activity, WebView webview, String filePath) {
        Uri uri = Uri.parse("file://" + filePath);
        Intent pdfIntent = new Intent(activity, PDFActivity.class);
        pdfIntent.setAction(Intent.ACTION_VIEW);
        pdfIntent.setData(uri);
        // "AppCopyOnly" is true only when the API's copy text type is APPROVAL_APP_ONLY.
        pdfIntent.putExtra("AppCopyOnly", api.copyTextType() == CopyTextType.APPROVAL_APP_ONLY);
        // The current clipboard text is handed over under "CopyText" so the viewer can use it.
        pdfIntent.putExtra("CopyText", Clipboard.Companion.getClipboardText());
        // 別画面を開こうとするときはタイムアウトチェックの対象外とする。
        TimeoutManager.isChangingActivity = true;

        // The timeout flag is set before startActivity, so the screen change is already exempt
        // when the current activity pauses.
        try {
            activity.startActivity(pdfIntent);
        } catch(ActivityNotFoundException ex) {
            Log.e("EXGATE_LIB", ex.getMessage(), ex);
        }
    }

    /**
     * The viewer is part of the app, so it is always reported as available.
     */
    @Override
    protected boolean available() {
        return true;
    }

    /**
     * コンストラクタ.
     */
    PDF() {
        // Leaves api null. FileInteraction's static initializer uses this constructor, and start
        // always replaces that instance.
        super(ExpectedFileTypes.PDF);
    }

    /**
     * コンストラクタ.
     *
     * @param api OpenGateAPI
     */
    PDF(OpenGateAPI api) {
        super(ExpectedFileTypes.PDF);
        // Keeps the API for reading the copy text type when start runs.
        this.api = api;
    }
}
