/*
 * Opens a downloaded file in an external viewer app through a DocuWorksIntent carrying a
 * FileProvider content URI. Whether the viewer is present is delegated to
 * DocuWorksIntent.available(), and the matching not-installed message is given for the base class.
 */
package jp.co.solsalix.opengate.ui.fileinteraction;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.norsatix.exgate.R;
import com.norsatix.log.Log;

import java.io.File;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.intent.DocuWorksIntent;
import jp.co.solsalix.opengate.ui.filetype.ExpectedFileTypes;

/**
 * Docuworksとのやり取り.
 */
class Docuworks extends FileInteraction {
    @Override
    protected void start(Activity activity, WebView webview, String filePath) {
        Uri uri = FileProvider.getUriForFile(activity,
                                             "jp.oneoffice.safegate.provider",
                                             new File(filePath));
        DocuWorksIntent docuWorksIntent = new DocuWorksIntent(uri);

        // If no activity accepts the intent, the failure is only logged and no message is shown
        // from here.
        try {
            activity.startActivity(docuWorksIntent);
        } catch(ActivityNotFoundException ex) {
            Log.e("EXGATE_LIB", ex.getMessage(), ex);
        }
    }

    @Override
    protected boolean available() {
        // FileInteraction.available and the message lookup rely on this check to tell the user the
        // viewer is missing.
        return DocuWorksIntent.available();
    }

    @Override
    protected String getMessageWhenNotAvailable() {
        return OpenGateApplication.getContext().getString(R.string.msgDocuWorksViewerNotInstalled);
    }

    /**
     * コンストラクタ.
     */
    Docuworks() {
        super(ExpectedFileTypes.DOCUWORKS);
    }
}
