/*
 * Chooses how a downloaded file is opened, using a static map that holds one handler per
 * ExpectedFileTypes value. The public static start, available and getMessageWhenNotAvailable each
 * resolve a FileType to a handler and delegate to its protected counterpart. Only start rebuilds
 * the PDF entry with the OpenGateAPI it is given, so the two static queries use whatever entry is
 * in the map at that moment. A FileType that maps to no ExpectedFileTypes, or to a type with no
 * entry, results in no action, false or null.
 */
package jp.co.solsalix.opengate.ui.fileinteraction;

import android.app.Activity;
import android.webkit.WebView;

import com.norsatix.exgate.lib.api.OpenGateAPI;

import java.util.HashMap;
import java.util.Map;

import jp.co.solsalix.opengate.ui.filetype.ExpectedFileTypes;
import jp.co.solsalix.opengate.ui.filetype.FileType;

/**
 * ファイルとのやり取り規定.
 */
public abstract class FileInteraction {
    /** ファイルインタラクションマップ. **/
    private static Map<ExpectedFileTypes, FileInteraction> fileInteractions = new HashMap<>();

    static {
        // Fills the map when the class loads. The PDF handler created here has no API; start
        // replaces it before it is used.
        fileInteractions.put(ExpectedFileTypes.CITRIX, new Citrix());
        fileInteractions.put(ExpectedFileTypes.PDF, new PDF());
        fileInteractions.put(ExpectedFileTypes.DOCUWORKS, new Docuworks());
    }

    /** ファイルタイプ. **/
    protected ExpectedFileTypes expectedFileTypes;

    /**
     * ファイルインタラクションマップを初期化する.
     *
     * @param openGateAPI API
     */
    private static void setupFileTypeMap(OpenGateAPI openGateAPI) {
        // The external-app handlers are added only if they are missing, so the existing instances
        // are kept across calls.
        if(!fileInteractions.containsKey(ExpectedFileTypes.CITRIX)) {
            fileInteractions.put(ExpectedFileTypes.CITRIX, new Citrix());
        }

        // Both branches end with a new PDF handler that holds openGateAPI, so each start call uses
        // the caller's API for PDFs.
        if(!fileInteractions.containsKey(ExpectedFileTypes.PDF)) {
            fileInteractions.put(ExpectedFileTypes.PDF, new PDF(openGateAPI));
        } else {
            fileInteractions.remove(ExpectedFileTypes.PDF);
            fileInteractions.put(ExpectedFileTypes.PDF, new PDF(openGateAPI));
        }

        if(!fileInteractions.containsKey(ExpectedFileTypes.DOCUWORKS)) {
            fileInteractions.put(ExpectedFileTypes.DOCUWORKS, new Docuworks());
        }
    }

    /**
     * 開始する.
     *
     * @param activity アクティビティ
     * @param webview WebView
     * @param fileType ファイルタイプ
     * @param filePath ファイルパス
     * @param openGateAPI API
     */
    public static void start(
            Activity activity,
            WebView webview,
            FileType fileType,
            String filePath,
            OpenGateAPI openGateAPI)
    {
        setupFileTypeMap(openGateAPI);

        // The lookup happens after the map is set up, so a PDF type always gets the handler built
        // just above.
        FileInteraction fileInteraction = get(fileType);
        if(fileInteraction == null) {
            return;
        }

        fileInteraction.start(activity, webview, filePath);
    }

    /**
     * インスタンスを取得する.
     *
     * @param fileType ファイルタイプ
     * @return マッチするファイル種別が無い場合null
     */
    private static FileInteraction get(FileType fileType) {
        // ExpectedFileTypes.get is documented to return null when no expected type matches.
        ExpectedFileTypes expectedFileTypes = ExpectedFileTypes.get(fileType);
        if(expectedFileTypes == null) {
            return null;
        }

        return fileInteractions.get(expectedFileTypes);
    }

    /**
     * 利用可能か.
     *
     * @param fileType ファイルタイプ
     * @return 利用可能な場合はtrue
     */
    public static boolean available(FileType fileType) {
        // An unknown type counts as unavailable rather than raising an error.
        FileInteraction fileInteraction = get(fileType);
        if(fileInteraction == null) {
            return false;
        }

        return fileInteraction.available();
    }

    /**
     * 利用不可メッセージを取得する.
     *
     * @param fileType ファイルタイプ
     * @return 利用不可能な場合はメッセージ
     */
    public static String getMessageWhenNotAvailable(FileType fileType) {
        // null here means either an unknown type or a handler with no message.
        FileInteraction fileInteraction = get(fileType);
        if(fileInteraction == null) {
            return null;
        }

        return fileInteraction.getMessageWhenNotAvailable();
    }

    /**
     * 開始する.
     *
     * @param activity アクティビティ
     * @param webview WebView
     * @param filePath ファイルパス
     */
    protected abstract void start(Activity activity, WebView webview, String filePath);

    /**
     * 利用可能か.
     *
     * @return 利用可能な場合はtrue
     */
    protected abstract boolean available();

    /**
     * 利用不可メッセージを取得する.
     *
     * @return メッセージ
     */
    protected String getMessageWhenNotAvailable() {
        // Handlers that do not override this, such as PDF, give no message.
        return null;
    }

    /**
     * コンストラクタ.
     *
     * @param expectedFileTypes ファイルタイプ
     */
    FileInteraction(ExpectedFileTypes expectedFileTypes) {
        // Subclasses read this field, for example to get the MIME type for the intent.
        this.expectedFileTypes = expectedFileTypes;
    }
}
