/*
 * Robolectric tests of the first-launch screen. On setup it shows an agreement dialog. Accepting
 * stores the agreement and requests READ_PHONE_NUMBERS, declining leaves everything unchanged and
 * dismisses the dialog. A granted permission opens the login screen and finishes this one. A
 * denial is asked again only while the system says a rationale should be shown. Permission results
 * are fed in by hand through onRequestPermissionsResult, because the shadow records requests but
 * does not answer them.
 */
package jp.co.solsalix.opengate.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norsatix.exgate.lib.api.context.ExgateContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.solsalix.opengate.AppRule;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void agreeingAndGrantingThePhonePermissionOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog shown during setup is the agreement, and its message must name the app.
        AlertDialog agreement = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(agreement).getMessage().toString().contains("EXGATE"));

        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that the work posted by the button click has run before the
        // stored agreement and the permission request are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ExgateContext.Instance.getOrCreate(main).getAgreeToUsePhoneNumber().getValue());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_NUMBERS, request.requestedPermissions[0]);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        // The permission is granted on the shadow application and the result is delivered with the
        // request's own code and permission array, the way the system would answer the recorded
        // request.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The intent is used to build a real login screen, checking that it does not finish on
        // arrival.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
    }

    @Test
    public void disagreeingStaysOnTheDialogScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog agreement = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        agreement.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ExgateContext.Instance.getOrCreate(main).getAgreeToUsePhoneNumber().getValue());
        // Declining must leave no permission request, no started activity, a dismissed dialog and
        // a screen that is still open.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(agreement.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aDeniedPermissionIsAskedAgainOnlyWhileTheSystemStillAsks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();

        // While the rationale flag is true, a denial must lead to a new request. assertNotSame
        // checks that it is a different request object, not the first one again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_NUMBERS, true);
        main.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowActivity.PermissionsRequest second = shadowOf(main).getLastRequestedPermission();
        assertNotSame(first, second);

        // denied for good: the screen stays, with no further request
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_NUMBERS, false);
        main.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // With the rationale flag false, the last recorded request must still be the same object,
        // which shows that no further request was made.
        assertSame(second, shadowOf(main).getLastRequestedPermission());
        assertFalse(main.isFinishing());
    }
}
