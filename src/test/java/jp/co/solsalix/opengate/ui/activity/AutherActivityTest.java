/*
 * Robolectric tests of the about screen, each run against a fresh app and a stub server supplied
 * by the two JUnit rules. The stub is put in the state a test needs (logged in, set up, or with
 * its uploader data changed) before the activity is built. The tests then drive the screen's
 * buttons and check what comes out: an uploaded zip of the log folder, a mail intent with the zip
 * attached when the upload destination is gone, toasts for an empty or missing log folder, a
 * custom-tab intent for the privacy policy, and a return to the login screen.
 */
package jp.co.solsalix.opengate.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.norsatix.exgate.R;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ch.qos.logback.classic.LoggerContext;
import jp.co.solsalix.opengate.AppRule;
import jp.co.solsalix.opengate.ServerRule;
import stub.exgate.ExgateServer;

@RunWith(RobolectricTestRunner.class)
public class AutherActivityTest {
    /**
     * AppRule is applied around every test in this class. ServerRule gives the stub whose data,
     * uploads and terminal id the assertions below read.
     */
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule stub = new ServerRule();

    @Test
    public void sendLogsUploadsTheZippedLogFolder() throws Exception {
        // The session is created before the activity is built, so the send-logs button finds a
        // logged-in user when it is tapped.
        stub.logIn("taro", "taro-pass");
        AutherActivity about = Robolectric.buildActivity(AutherActivity.class).setup().get();
        // The version label must match this exact string, so changing the app's version name
        // breaks this assertion.
        assertEquals("3.27.4.0a", ((TextView) about.findViewById(R.id.Auther_lVer)).getText().toString());

        // The toast is checked straight after the click, while the upload itself is only awaited
        // below. The "sent" message is therefore expected before the upload has finished.
        about.findViewById(R.id.Auther_bSendLogs).performClick();
        assertTrue(ShadowToast.showedToast(about.getString(R.string.msgLogsSent)));
        // The upload key is "client-logs/" followed by the API's terminal id. The await polls
        // until the stub has stored bytes under that key.
        String name = "client-logs/" + stub.api().getTerminalId();
        AppRule.await(() -> stub.server.uploads.containsKey(name));
        // The uploaded body is read as a zip. Its first entry must be exgate.log, and that entry
        // must contain the line logged by onCreate, which shows that the log written in this very
        // test was packed.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(stub.server.uploads.get(name)))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("exgate.log", entry.getName());
            assertTrue(new String(zip.readAllBytes()).contains("AutherActivity/onCreate"));
        }
    }

    @Test
    public void logsGoByMailWithoutTheUploaderAndMissingLogsAreSaid() throws Exception {
        stub.logIn("taro", "taro-pass");
        // Removing the "client-logs" destination from the stub's uploader data is what sends this
        // test down the mail path instead of the upload path.
        ExgateServer.list(ExgateServer.map(stub.server.data.get("uploader")).get("destinations")).remove("client-logs");
        AutherActivity about = Robolectric.buildActivity(AutherActivity.class).setup().get();

        about.findViewById(R.id.Auther_bSendLogs).performClick();
        Intent mail = AppRule.awaitStarted(about);
        // A multi-attachment mail of type message/rfc822 is expected. Its single stream extra must
        // be the content URI of temp/logs.zip.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("EXGATE ログ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://jp.oneoffice.safegate.provider/temp/logs.zip", attached.get(0).toString());

        File logs = new File(about.getFilesDir(), "logs");
        ((LoggerContext) LoggerFactory.getILoggerFactory()).reset();
        // Resetting the logback context first stops its appenders, so nothing writes a new file
        // into the folder after it is cleaned. An empty folder is expected to give
        // msgLogsNotExists, and a deleted folder msgLogsDirNotExist.
        FileUtils.cleanDirectory(logs);
        about.findViewById(R.id.Auther_bSendLogs).performClick();
        assertTrue(ShadowToast.showedToast(about.getString(R.string.msgLogsNotExists)));
        FileUtils.deleteDirectory(logs);
        about.findViewById(R.id.Auther_bSendLogs).performClick();
        assertTrue(ShadowToast.showedToast(about.getString(R.string.msgLogsDirNotExist)));
    }

    @Test
    public void privacyPolicyOpensInACustomTabAndBackReturnsToLogin() {
        // The user is only set up, not logged in, so Back is expected to lead to the login screen.
        stub.setUp("taro", "taro-pass", false);
        AutherActivity about = Robolectric.buildActivity(AutherActivity.class).setup().get();
        about.findViewById(R.id.Auther_lPrivacyPolicy).performClick();
        Intent tab = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://www.vendor.example/privacy/", tab.getDataString());
        // The toolbar colour extra must equal background_black. The default of 0 passed to
        // getIntExtra makes a missing extra fail the assertion.
        assertEquals(about.getResources().getColor(R.color.background_black), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));

        about.findViewById(R.id.Auther_bBack).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
