package jp.co.solsalix.opengate.ui.util;

import android.content.Context;
import android.os.Handler;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.download.AbstractURLDownloader;
import com.norsatix.http_client.CookieManager;

import java.io.File;

import jp.co.solsalix.opengate.ui.activity.AbstractBaseActivity;
import jp.co.solsalix.opengate.ui.filetype.ExpectedFileTypes;
import jp.co.solsalix.opengate.ui.filetype.FileType;

/**
 * URLからファイルをダウンロードするクラス.
 */
public class URLDownloader extends AbstractURLDownloader {
    /**
     * コンストラクタ.
     *
     * @param context アクティビティ
     * @param url URL
     * @param mimeType MIME TYPE
     * @param contentLength コンテンツの長さ
     * @param userAgent User-Agent
     */
    public URLDownloader(Context context, String url, String mimeType, long contentLength, String userAgent) {
        // The handler field below is initialized only after this super call returns, so it is null
        // while the superclass constructor runs.
        super(context, url, mimeType, contentLength, userAgent);
    }

    /** メッセージ表示用のHandler. **/
    private Handler handler = new Handler();

    @Override
    protected void showMessage(final String message) {
        // The toast is posted to the Looper of the constructing thread, whichever thread calls
        // this. context must be an AbstractBaseActivity.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((AbstractBaseActivity) context).showToast(message);
            }
        });
    }

    @Override
    protected String getProgressDialogTitle() {
        return context.getString(R.string.msgFileDownloaderTitle);
    }

    @Override
    protected String getProgressDialogMessage() {
        return context.getString(R.string.msgFileDownloaderMessage);
    }

    @Override
    protected CookieManager createCookieManager() {
        return new jp.co.solsalix.opengate.ui.webview.CookieManager();
    }

    @Override
    protected String getMessageWhenInvalidResponse(int statusCode) {
        return context.getString(R.string.msgFileDownloadStatusInvalid, statusCode);
    }

    @Override
    protected String getFileDownloadErrorMessage() {
        return context.getString(R.string.msgFileDownloadFailure);
    }

    @Override
    protected File prepareDownloadFile(String mimeType) {
        // 拡張子を強制的につける.
        FileType fileType = FileType.from(mimeType, url);
        // The mime type and URL only select the type. Every download is saved under a name built
        // from "downloadFile", so a new download replaces the previous one of the same type.
        String saveFileName = ExpectedFileTypes.addExtension(fileType, "downloadFile");

        File dir = context.getFilesDir();
        AbstractBaseActivity activity = (AbstractBaseActivity) context;
        String name = "temp/" + saveFileName;
        File file = new File(dir, name);
        // An existing file is removed first, and the temp directory is created if it is missing.
        if(file.exists()) {
            file.delete();
        }
        if(!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }
}
