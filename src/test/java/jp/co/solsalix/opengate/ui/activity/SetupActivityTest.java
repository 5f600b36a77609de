/*
 * Robolectric tests of the setup screen and the routes into it. A filled form registers the
 * device's terminal with the stub server once, stores the server URL and setup flag, and opens
 * login. Each bad input raises its own alert message. The screen shows device details and keeps
 * the chosen theme, copied terminal id and cleared cookies. A custom-scheme link, given in plain
 * text or encrypted in p, fills the form and runs setup by itself, and managed app configuration
 * fills it too. setupFrom goes through MainActivity, so the tests also check which screen
 * MainActivity picks for a link.
 */
package jp.co.solsalix.opengate.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.hardware.biometrics.BiometricManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.context.ExgateContext;
import com.norsatix.exgate.lib.api.crypt.Hash;
import com.norsatix.exgate.lib.api.settings.AgreeToUsePhoneNumber;
import com.norsatix.exgate.lib.api.keys.OGThemes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.solsalix.opengate.AppRule;
import jp.co.solsalix.opengate.ServerRule;
import jp.co.solsalix.opengate.api.OpenGateAPI;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule stub = new ServerRule();

    @Test
    public void updateRegistersTheTerminalAndOpensLogin() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        String terminalId = text(setup, R.id.Setup_tUdid);
        // The terminal id shown on a new device is 16 characters long, and the same value must
        // later be registered with the server.
        assertEquals(16, terminalId.length());

        fill(setup, stub.url, "demo", "taro", "taro-pass");
        setup.findViewById(R.id.Setup_bUpdate).performClick();

        Intent next = AppRule.awaitStarted(setup);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The stub keeps one map per registered terminal, holding the tenant code, login name and
        // terminal id that were sent.
        Map<String, String> terminal = stub.server.terminals.get(0);
        assertEquals("demo", terminal.get("tenantCode"));
        assertEquals("taro", terminal.get("loginName"));
        assertEquals(terminalId, terminal.get("terminalId"));
        ExgateContext context = ExgateContext.Instance.getOrCreate(setup);
        // Besides registering, setup must mark the context as set up and store the server URL. The
        // API kept under "og.api" must hold the tenant code and login name.
        assertTrue(context.getSetupFinished().getValue());
        assertEquals(stub.url, context.getServerURL().getValue());
        OpenGateAPI api = (OpenGateAPI) setup.getStoreObject("og.api");
        assertEquals("demo", api.getTenantCode());
        assertEquals("taro", api.getLoginName());

        // a second setup finds the terminal known and does not register it again
        SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
        fill(again, stub.url, "demo", "taro", "taro-pass");
        again.findViewById(R.id.Setup_bUpdate).performClick();
        AppRule.awaitStarted(again);
        // Still one registered terminal after a second setup with the same data.
        assertEquals(1, stub.server.terminals.size());
    }

    @Test
    public void setupErrorsAreShown() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Every case uses the same screen and reads only the alert raised by its own tap. An empty
        // URL, a path the stub does not serve, a string that is not a URL, and an empty password
        // each raise their own message.
        assertEquals(setup.getString(R.string.msgEmptyServerError), update(setup, "", "demo", "taro", "taro-pass"));
        assertEquals(setup.getString(R.string.msgIllegalServerError), update(setup, stub.url + "/missing", "demo", "taro", "taro-pass"));
        assertEquals(setup.getString(R.string.msgIllegalServerError), update(setup, "not a url", "demo", "taro", "taro-pass"));
        assertEquals(setup.getString(R.string.msgEmptySetupInfoError), update(setup, stub.url, "demo", "taro", ""));
        // A wrong password shows the tenant's own message text from the server response, which
        // here ends with the tenant code in parentheses.
        assertEquals("ログイン名またはパスワードが違います。(demo)", update(setup, stub.url, "demo", "taro", "wrong"));
        ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) stub.server.data.get("tenants")).get("demo"))).remove("messages");
        // With the tenant's messages removed, a wrong password falls back to
        // msgInvalidSetupInfoError. None of the failures may register a terminal or start a
        // screen.
        assertEquals(setup.getString(R.string.msgInvalidSetupInfoError), update(setup, stub.url, "demo", "taro", "wrong"));
        assertEquals(0, stub.server.terminals.size());
        assertTrue(shadowOf(setup).getNextStartedActivity() == null);
    }

    @Test
    public void screenShowsDeviceAndKeepsChoices() {
        // The shadow telephony number must appear unchanged in the phone number field.
        shadowOf((TelephonyManager) AppRule.context().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("09012345678");
        ((ShadowBiometricManager) Shadow.extract(AppRule.context().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals("09012345678", text(setup, R.id.Setup_tTelNo));
        assertTrue(text(setup, R.id.Setup_tModel).contains("("));
        // The biometric login switch is hidden when the shadow biometric manager cannot
        // authenticate.
        assertEquals(View.GONE, setup.findViewById(R.id.Setup_switchBiometricLogin).getVisibility());

        // A long press on the terminal id copies it to the clipboard and shows
        // msgTerminalIdCopied.
        setup.findViewById(R.id.Setup_tUdid).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) setup.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(setup, R.id.Setup_tUdid), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(setup.getString(R.string.msgTerminalIdCopied), ShadowToast.getTextOfLatestToast());

        ((Spinner) setup.findViewById(R.id.Setup_sTheme)).setSelection(OGThemes.WHITE.ordinal());
        // Selecting the spinner item at WHITE's ordinal must set the API's theme to WHITE. The
        // spinner order must therefore follow the enum order.
        AppRule.await(() -> ((OpenGateAPI) setup.getStoreObject("og.api")).getTheme() == OGThemes.WHITE);

        CookieManager.getInstance().setCookie(stub.url, "session=1");
        // Clearing cookies must remove the cookie set for the server URL and show msgClearCookie.
        setup.findViewById(R.id.Setup_bClearCookies).performClick();
        assertNull(CookieManager.getInstance().getCookie(stub.url));
        assertEquals(setup.getString(R.string.msgClearCookie), ShadowToast.getTextOfLatestToast());

        setup.findViewById(R.id.Setup_bCancel).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkFillsTheSetupAndRunsIt() throws Exception {
        // The agreement and permission are stored first, so MainActivity can open the setup screen
        // for the link as shown in setupFrom.
        agreed();
        String query = "tenantCode=demo&loginName=taro&loginPassword=taro-pass";
        // The link replaces "http" in the stub URL with the app's scheme and carries the setup
        // query. The server field must get back the http URL, and setup then runs without a tap,
        // registering the user named in the query.
        SetupActivity setup = setupFrom(new Intent(Intent.ACTION_VIEW, Uri.parse(stub.url.replace("http", "exgate") + "?" + query)));
        assertEquals(stub.url, text(setup, R.id.Setup_tServerUrl));
        assertEquals(LoginActivity.class.getName(), AppRule.awaitStarted(setup).getComponent().getClassName());
        assertEquals("taro", stub.server.terminals.get(0).get("loginName"));

        // the same query encrypted in p
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The query is encrypted with AES in ECB mode with PKCS5 padding, using the bytes of the
        // key string as the key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("<URL_SCHEME_KEY>".getBytes(), "AES"));
        String p = Base64.getEncoder().encodeToString(cipher.doFinal((stub.url.substring("http://".length()) + "?" + query.replace("taro", "hanako")).getBytes()));
        // The Base64 text is URL-encoded because its '+', '/' and '=' characters would otherwise
        // be changed when the query is parsed.
        setup = setupFrom(new Intent(Intent.ACTION_VIEW, Uri.parse("exgate://x?p=" + URLEncoder.encode(p, "UTF-8"))));
        assertEquals("hanako", text(setup, R.id.Setup_tLoginName));
        AppRule.awaitStarted(setup);
        // The encrypted link registers a second terminal, this time for the login name taken from
        // p.
        assertEquals("hanako", stub.server.terminals.get(1).get("loginName"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("exgate://x?action=activate"))).setup().get();
        // action=activate goes straight to the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // an action that is not known sets up
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("exgate://x?action=renew"))).setup().get();
        assertEquals(SetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appConfigurationFillsTheSetupWithTheNameOfTheMailAddress() {
        Bundle config = new Bundle();
        // The managed configuration supplies the server URL, tenant code, a mail address and a
        // managed device id, but no password.
        config.putString("serverURL", stub.url);
        config.putString("tenantCode", "demo");
        config.putString("mailAddress", "taro@example.com");
        config.putString("managedDeviceId", "MDM-0001");
        shadowOf((RestrictionsManager) AppRule.context().getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(config);
        agreed();

        SetupActivity setup = setupFrom(new Intent());
        // Automatic setup runs without a password and raises msgEmptySetupInfoError.
        // awaitAlert(null) accepts the first alert shown. The form still gets the part of the mail
        // address before '@' as its login name, along with the tenant code and server URL.
        assertEquals(setup.getString(R.string.msgEmptySetupInfoError), AppRule.awaitAlert(null));
        assertEquals("taro", text(setup, R.id.Setup_tLoginName));
        assertEquals("demo", text(setup, R.id.Setup_tTenantCode));
        assertEquals(stub.url, text(setup, R.id.Setup_tServerUrl));

        ((EditText) setup.findViewById(R.id.Setup_tLoginPassword)).setText("taro-pass");
        setup.findViewById(R.id.Setup_bUpdate).performClick();
        AppRule.awaitStarted(setup);
        Map<String, String> terminal = stub.server.terminals.get(0);
        assertEquals("MDM-0001", terminal.get("managedDeviceId"));
        // A managed device gets as its terminal id the first 16 characters of the SHA-1 of a fixed
        // prefix, the SSAID and the managed device id, joined by colons.
        assertEquals(Hash.SHA1("TERMINAL_ID_SALT_PLACEHOLDER:" + AppRule.SSAID + ":MDM-0001").substring(0, 16), terminal.get("terminalId"));
        // After this setup the flag asking for automatic setup from app configuration must be
        // false.
        assertFalse(ExgateContext.Instance.getOrCreate(setup).getShouldSetupAutomaticallyFromAppConfig());
    }

    private static void agreed() {
        // Stores the agreement to use the phone number and grants READ_PHONE_NUMBERS on the shadow
        // application.
        ExgateContext.Instance.getOrCreate(AppRule.context()).setAgreeToUsePhoneNumber(new AgreeToUsePhoneNumber(true, AppRule.context()));
        shadowOf((Application) AppRule.context()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
    }

    /** MainActivity started with the intent, then the SetupActivity it opens. */
    private static SetupActivity setupFrom(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SetupActivity.class, next).setup().get();
    }

    private static String update(SetupActivity setup, String url, String tenant, String name, String password) {
        // Fills the form, taps update and returns the message of the alert raised after the tap,
        // ignoring the dialog that was latest before it.
        Dialog previous = ShadowAlertDialog.getLatestDialog();
        fill(setup, url, tenant, name, password);
        setup.findViewById(R.id.Setup_bUpdate).performClick();
        return AppRule.awaitAlert(previous);
    }

    /**
     * Package-private so other tests in this package can fill the four setup fields the same way.
     */
    static void fill(SetupActivity setup, String url, String tenant, String name, String password) {
        ((EditText) setup.findViewById(R.id.Setup_tServerUrl)).setText(url);
        ((EditText) setup.findViewById(R.id.Setup_tTenantCode)).setText(tenant);
        ((EditText) setup.findViewById(R.id.Setup_tLoginName)).setText(name);
        ((EditText) setup.findViewById(R.id.Setup_tLoginPassword)).setText(password);
    }

    static String text(SetupActivity setup, int id) {
        // Reads any TextView by id, so it serves both the editable fields and the read-only device
        // details.
        return ((TextView) setup.findViewById(id)).getText().toString();
    }
}
