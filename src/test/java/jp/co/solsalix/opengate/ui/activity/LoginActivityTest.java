/*
 * Robolectric tests of the login screen against the stub server. ServerRule.setUp stores a user
 * and, through its last flag, whether biometric login is on. The tests cover: a successful login
 * and the data it caches, the error messages for bad input, when the password is stored, biometric
 * login with its fallback error, and the links to the about and setup screens in both themes. The
 * helpers type a password, tap login, and then either return the next started intent or the text
 * of the alert that follows.
 */
package jp.co.solsalix.opengate.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.EditText;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.context.ExgateContext;
import com.norsatix.exgate.lib.api.keys.OGThemes;
import com.norsatix.exgate.lib.api.settings.ServerURL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.Map;

import jp.co.solsalix.opengate.AppRule;
import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule stub = new ServerRule();

    @Test
    public void loginLoadsTheMenuAndOpensIt() {
        stub.setUp("taro", "taro-pass", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login name field is filled from the stored setup before anything is typed.
        assertEquals("taro", text(login, R.id.Login_tLoginName));

        Intent next = logIn(login, "taro-pass");

        // After a successful login the API must hold the stub's five menu entries, first "ポータル",
        // and a user agent ending in the tenant's suffix.
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, stub.api().getMenuCache().size());
        assertEquals("ポータル", stub.api().getMenuCache().get(0).title);
        assertTrue(stub.api().getAddUserAgent().endsWith("EXGATE demo"));
        // 10485760 is 10 × 1024 × 1024, so the uploader's maximum file size from the server, 10
        // MiB, must be stored in the context after login.
        assertEquals(10485760L, ExgateContext.Instance.getOrCreate(login).getUploader().getMaxFileSize().getValue());
    }

    @Test
    public void loginErrorsAreShown() {
        stub.setUp("taro", "taro-pass", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each failedLogIn call reuses the same screen and returns the message of the alert shown
        // after its own tap: an empty password gives msgEmptyLoginError, a wrong one the generic
        // msgLoginError.
        assertEquals(login.getString(R.string.msgEmptyLoginError), failedLogIn(login, ""));
        assertEquals(login.getString(R.string.msgLoginError), failedLogIn(login, "wrong"));
        ((Map<String, Object>) stub.tenant().get("messages")).put("checkResultCode", "パスワードの有効期限が切れています。");
        // Once the tenant defines a "checkResultCode" message, that server text is shown in place
        // of the generic login error.
        assertEquals("パスワードの有効期限が切れています。", failedLogIn(login, "wrong"));
        // a server URL kept from before that is no URL, read by a new process
        ExgateContext.Instance.getOrCreate(login).setServerURL(new ServerURL("exgate.invalid", login));
        ((OpenGateApplication) login.getApplication()).getObject("og.api", true);
        LoginActivity restarted = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the stored server URL not being a URL, even the right password gives
        // msgIllegalServerErrorExceptSetup on a freshly built screen.
        assertEquals(login.getString(R.string.msgIllegalServerErrorExceptSetup), failedLogIn(restarted, "taro-pass"));
    }

    @Test
    public void passwordComesBackOnlyWhenTheServerLetsItBeStored() {
        stub.setUp("taro", "taro-pass", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first login runs with the stub's default options, and a new login screen built
        // afterwards must come up with the password filled in.
        logIn(login, "taro-pass");
        assertEquals("taro-pass", text(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.Login_tLoginPassword));

        // With storePassword false in the tenant options, the next successful login must leave a
        // newly built screen's password field empty.
        stub.tenant().put("options", Map.of("storePassword", false));
        logIn(login, "taro-pass");
        assertEquals("", text(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.Login_tLoginPassword));
    }

    @Test
    public void biometricLoginUsesTheCachedPassword() {
        stub.setUp("taro", "taro-pass", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With biometric login on, the password field is hidden and the login button starts a
        // biometric prompt instead.
        assertEquals(View.GONE, login.findViewById(R.id.Login_tLoginPassword).getVisibility());

        login.findViewById(R.id.Login_bLogin).performClick();
        // The prompt appears asynchronously, so the test waits for it to exist before the shadow
        // reports a successful authentication.
        AppRule.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(MenuActivity.class.getName(), AppRule.awaitStarted(login).getComponent().getClassName());

        ((ShadowBiometricManager) Shadow.extract(login.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // The latest dialog is kept so that awaitAlert returns only a dialog raised by the next
        // tap. After the biometric manager is told it cannot authenticate, that dialog must say
        // msgBiometricLoginNoneEnrolled.
        Dialog previous = ShadowAlertDialog.getLatestDialog();
        login.findViewById(R.id.Login_bLogin).performClick();
        assertEquals(login.getString(R.string.msgBiometricLoginNoneEnrolled), AppRule.awaitAlert(previous));
    }

    @Test
    public void infoAndPreferencesOpenTheirScreens() {
        stub.setUp("taro", "taro-pass", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // In the default theme the info and preferences views open the about and setup screens
        // directly.
        login.findViewById(R.id.Login_Info).performClick();
        assertEquals(AutherActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.Login_Preferences).performClick();
        assertEquals(SetupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The legacy theme moves both links into the options menu. They are exercised through
        // clickMenuItem and onOptionsItemSelected on a newly built screen.
        stub.api().setTheme(OGThemes.LEGACY);
        LoginActivity legacy = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(legacy).clickMenuItem(R.id.Login_Menu_go_auther);
        assertEquals(AutherActivity.class.getName(), shadowOf(legacy).getNextStartedActivity().getComponent().getClassName());
        legacy.onOptionsItemSelected(new RoboMenuItem(R.id.Login_Menu_go_setting));
        assertEquals(SetupActivity.class.getName(), shadowOf(legacy).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Types the password, taps login and returns the next activity intent once one has been
     * started. Callers use it for the success path.
     */
    private static Intent logIn(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.Login_tLoginPassword)).setText(password);
        login.findViewById(R.id.Login_bLogin).performClick();
        return AppRule.awaitStarted(login);
    }

    private static String failedLogIn(LoginActivity login, String password) {
        // Taking the latest dialog before the tap lets awaitAlert skip dialogs left over from
        // earlier calls on the same screen.
        Dialog previous = ShadowAlertDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.Login_tLoginPassword)).setText(password);
        login.findViewById(R.id.Login_bLogin).performClick();
        return AppRule.awaitAlert(previous);
    }

    private static String text(LoginActivity login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }
}
