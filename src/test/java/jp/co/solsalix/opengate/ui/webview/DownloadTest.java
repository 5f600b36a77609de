/*
 * These Robolectric tests cover what WebViewActivity does when its WebView starts a download. Each
 * test opens row 0 through WebViewActivityTest.open, then calls the active WebView's
 * DownloadListener directly, or for blob URLs the blob javascript interface, with URLs on the stub
 * server. Outcomes are checked through the activity started (the PDF viewer or an external app),
 * the toast shown, or the stub's upload records. The work finishes asynchronously, so the tests
 * wait with AppRule.await and with awaitToast, which resets old toasts first.
 */
package jp.co.solsalix.opengate.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.norsatix.exgate.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jp.co.solsalix.opengate.AppRule;
import jp.co.solsalix.opengate.Pdfs;
import jp.co.solsalix.opengate.ServerRule;
import jp.co.solsalix.opengate.ui.activity.PDFActivity;
import jp.co.solsalix.opengate.ui.activity.WebViewActivity;
import jp.co.solsalix.opengate.ui.activity.WebViewActivityTest;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule stub = new ServerRule();

    @Test
    public void pdfLinkOpensTheDownloadedFileInTheViewer() throws Exception {
        // The PDF has three pages, so the viewer's "1 / 3" title proves it read the downloaded
        // file.
        byte[] pdf = Pdfs.make(3, null);
        stub.server.addFile("/files/report.pdf", "application/pdf", pdf);
        stub.logIn("taro", "taro-pass");
        WebViewActivity web = WebViewActivityTest.open(0);
        WebView view = WebViewActivityTest.active(web);

        // The content disposition names report.pdf, but the file is saved under a fixed temp name,
        // as the next checks show.
        shadowOf(view).getDownloadListener().onDownloadStart(stub.url + "/files/report.pdf",
                view.getSettings().getUserAgentString(), "attachment; filename=report.pdf", "application/pdf", pdf.length);

        Intent viewer = AppRule.awaitStarted(web);
        assertEquals(PDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("file://" + web.getFilesDir() + "/temp/downloadFile.pdf", viewer.getDataString());
        PDFActivity shown = Robolectric.buildActivity(PDFActivity.class, viewer).setup().get();
        AppRule.await(() -> "1 / 3".equals(String.valueOf(shown.getTitle())));
    }

    @Test
    public void refusedTypesMissingViewersAndHttpErrorsAreReported() throws Exception {
        stub.logIn("taro", "taro-pass");
        WebViewActivity web = WebViewActivityTest.open(0);
        WebView view = WebViewActivityTest.active(web);
        DownloadListener listener = shadowOf(view).getDownloadListener();

        // A plain text download is refused before any request is sent.
        listener.onDownloadStart(stub.url + "/files/notes.txt", "", "", "text/plain", 10);
        assertEquals(web.getString(R.string.msgDownloadNotAllowed), awaitToast());

        // This type needs a viewer app that is not installed here, so it is refused with that
        // message.
        listener.onDownloadStart(stub.url + "/files/drawing.xdw", "", "", "application/vnd.fujixerox.docuworks", 10);
        assertEquals(web.getString(R.string.msgDocuWorksViewerNotInstalled), awaitToast());

        // No such file exists on the stub, so its 404 status is put into the message.
        listener.onDownloadStart(stub.url + "/files/missing.pdf", "", "", "application/pdf", 10);
        assertEquals(web.getString(R.string.msgFileDownloadStatusInvalid, 404), awaitToast());

        // Nothing listens on port 1 on loopback, so the connection fails and no HTTP status is
        // received.
        listener.onDownloadStart("http://127.0.0.1:1/files/unreachable.pdf", "", "", "application/pdf", 10);
        assertEquals(web.getString(R.string.msgFileDownloadFailure), awaitToast());
    }

    @Test
    public void citrixAndDocuWorksFilesGoToTheirApps() {
        stub.server.addFile("/files/desktop.ica", "application/x-ica", "[WFClient]".getBytes());
        stub.server.addFile("/files/drawing.xdw", "application/octet-stream", "XDW".getBytes());
        ComponentName docuWorks = new ComponentName("com.fujifilm.fb.docuworks.android.viewer",
                "com.fujifilm.fb.docuworks.android.viewer.activity.MainActivity");
        // The viewer activity is registered with an ACTION_VIEW filter so the package manager can
        // resolve it, unlike in the test above.
        shadowOf(AppRule.context().getPackageManager()).addActivityIfNotPresent(docuWorks);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppRule.context().getPackageManager()).addIntentFilterForActivity(docuWorks, filter);
        stub.logIn("taro", "taro-pass");
        WebViewActivity web = WebViewActivityTest.open(0);
        DownloadListener listener = shadowOf(WebViewActivityTest.active(web)).getDownloadListener();

        listener.onDownloadStart(stub.url + "/files/desktop.ica", "", "", "application/x-ica", 10);
        Intent citrix = AppRule.awaitStarted(web);
        assertEquals(Intent.ACTION_VIEW, citrix.getAction());
        assertEquals("application/x-ica", citrix.getType());
        // The ica file is written out and handed to any handler of its type through a file path.
        assertEquals("[WFClient]", read(new File(citrix.getData().getPath())));

        listener.onDownloadStart(stub.url + "/files/drawing.xdw", "", "", "application/octet-stream", 3);
        Intent viewer = AppRule.awaitStarted(web);
        assertEquals(docuWorks, viewer.getComponent());
        // The xdw file goes explicitly to the registered viewer as a content Uri from the app's
        // provider.
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("jp.oneoffice.safegate.provider", viewer.getData().getAuthority());
    }

    @Test
    public void blobIsUploadedAndShownThroughTheFileDeliverer() {
        stub.logIn("taro", "taro-pass");
        WebViewActivity web = WebViewActivityTest.open(0);
        WebView view = WebViewActivityTest.active(web);
        BlobInterface blobs = (BlobInterface) shadowOf(view).getJavascriptInterface(BlobInterface.JSI_NAME);

        // A blob URL can't be fetched by the app, so the page's script is asked to read it and
        // send it back in chunks through the interface.
        shadowOf(view).getDownloadListener().onDownloadStart("blob:" + stub.url + "/1f2e", "", "", "application/pdf", 4);
        AppRule.await(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).startsWith("exgate.fetchAndSendBlobToWebView("));
        String call = shadowOf(view).getLastEvaluatedJavascript();
        // The call ends with the quoted blob URL and a size limit. Its first single-quoted
        // argument is the process id that each message sent back must carry.
        assertTrue(call.endsWith(", " + JSONObject.quote("blob:" + stub.url + "/1f2e") + ", 10485760);"));
        String processId = call.substring(call.indexOf('\'') + 1, call.indexOf('\'', call.indexOf('\'') + 1));

        // The metadata comes first, then base64 chunks, the last one with end true. Together the
        // chunks decode to the bytes asserted below.
        blobs.onMetaDataReceived("{\"processId\":\"" + processId + "\",\"type\":\"application/pdf\"}");
        blobs.onDataReceived("{\"processId\":\"" + processId + "\",\"base64Data\":\"JVBE\",\"end\":false}");
        blobs.onDataReceived("{\"processId\":\"" + processId + "\",\"base64Data\":\"Ri0x\",\"end\":true}");

        // After the upload, the deliverer's getfile URL is opened in a new tab, so the active
        // WebView changes.
        AppRule.await(() -> WebViewActivityTest.active(web) != view);
        assertEquals("%PDF-1", new String(stub.server.uploads.get("archives/" + processId)));
        assertEquals(stub.url + "/getfile?t=demo-deliverer-token&f=" + processId + "&ct=application%2Fpdf&v=1",
                shadowOf(WebViewActivityTest.active(web)).getLastLoadedUrl());

        // too large: the page's script reports it instead of the data
        shadowOf(view).getDownloadListener().onDownloadStart("blob:" + stub.url + "/9a8b", "", "", "application/pdf", 4);
        AppRule.await(() -> shadowOf(view).getLastEvaluatedJavascript().contains("/9a8b"));
        String tooLarge = shadowOf(view).getLastEvaluatedJavascript();
        String secondId = tooLarge.substring(tooLarge.indexOf('\'') + 1, tooLarge.indexOf('\'', tooLarge.indexOf('\'') + 1));
        // A size error for this id is reported as a toast, with the limit formatted into the
        // message.
        blobs.onErrorReceived("{\"processId\":\"" + secondId + "\",\"errorCode\":\"ERROR_SIZE_TOO_LARGE\"}");
        assertEquals(String.format(web.getString(R.string.msgBlobTooLarge), 10), awaitToast());

        // the back key on the progress dialog stops the preview: nothing is uploaded after it
        shadowOf(view).getDownloadListener().onDownloadStart("blob:" + stub.url + "/5c6d", "", "", "application/pdf", 4);
        AppRule.await(() -> shadowOf(view).getLastEvaluatedJavascript().contains("/5c6d"));
        String backed = shadowOf(view).getLastEvaluatedJavascript();
        String thirdId = backed.substring(backed.indexOf('\'') + 1, backed.indexOf('\'', backed.indexOf('\'') + 1));
        // Cancelling the progress dialog stops this process, so late metadata and data for its id
        // are not uploaded.
        ShadowDialog.getLatestDialog().cancel();
        blobs.onMetaDataReceived("{\"processId\":\"" + thirdId + "\",\"type\":\"application/pdf\"}");
        blobs.onDataReceived("{\"processId\":\"" + thirdId + "\",\"base64Data\":\"JVBE\",\"end\":true}");
        // There is no event to wait on for an upload that never happens, so the test waits a fixed
        // two seconds.
        long end = System.currentTimeMillis() + 2000;
        AppRule.await(() -> System.currentTimeMillis() > end);
        assertFalse(stub.server.uploads.containsKey("archives/" + thirdId));
    }

    private static String awaitToast() {
        // The toasts are reset first, so a toast left from an earlier step can't satisfy the wait.
        ShadowToast.reset();
        AppRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String read(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            // A read failure fails the test instead of returning partial text.
            throw new AssertionError(e);
        }
    }
}
