/*
 * Entry screen that requires agreement to phone-number use and the phone permission, then starts
 * login or setup and finishes itself. onCreate checks agreement first: agreeing in the dialog
 * records it in the shared ExgateContext and requests the permission. onRequestPermissionsResult
 * calls showNext once the permission is granted. showNext chooses setup when the app config asks
 * for automatic setup or when a URL-scheme call is not an activate request, and chooses login
 * otherwise.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.context.ExgateContext;
import com.norsatix.exgate.lib.api.external.AppConfig;
import com.norsatix.exgate.lib.api.settings.AgreeToUsePhoneNumber;

import jp.co.solsalix.opengate.external.ActivityCallRequest;
import jp.co.solsalix.opengate.external.URLSchemeCall;

public class MainActivity extends AppCompatActivity {

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    private ExgateContext exgateContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        this.exgateContext = ExgateContext.Instance.getOrCreate(this);

        // If the user has agreed and the permission is granted, the app moves on; without
        // agreement the dialog comes first and asks for the permission only after Agree; with
        // agreement but no permission it is requested straight away.
        if (isUseOfPhoneNumberAgreed() && isReadPhoneStatePermissionGranted()) {
            showNext();
        } else if (!isUseOfPhoneNumberAgreed()) {
            showDialogForAgreeToUsePhoneNumber();
        } else if (!isReadPhoneStatePermissionGranted()) {
            requestReadPhoneStatePermission();
        }
    }

    private void showDialogForAgreeToUsePhoneNumber() {
        // 電話番号の利用についての同意ダイアログを表示

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.labelAgreementToUsePhoneNumber);

        String msg = getString(R.string.msgAgreementToUsePhoneNumber);
        // The app name is passed three times to fill the message's format arguments.
        builder.setMessage(String.format(msg, getString(com.norsatix.log.R.string.app_name), getString(com.norsatix.log.R.string.app_name), getString(com.norsatix.log.R.string.app_name)));

        builder.setPositiveButton(R.string.labelAgree, (dialog, which) -> {
            exgateContext.setAgreeToUsePhoneNumber(new AgreeToUsePhoneNumber(true, this));
            requestReadPhoneStatePermission();
        });

        // Disagree only closes the dialog: agreement stays unset, no permission is asked, and this
        // screen stays open.
        builder.setNegativeButton(R.string.labelDisagree, null);
        builder.create().show();
    }

    private boolean isUseOfPhoneNumberAgreed() {
        return this.exgateContext.getAgreeToUsePhoneNumber().getValue();
    }

    private boolean isReadPhoneStatePermissionGranted() {

        // From Android R (API 30) the check uses READ_PHONE_NUMBERS, before it READ_PHONE_STATE;
        // requestReadPhoneStatePermission splits on the same version so the check and the request
        // match.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return isPermissionGranted(android.Manifest.permission.READ_PHONE_NUMBERS);
        }

        return isPermissionGranted(android.Manifest.permission.READ_PHONE_STATE);
    }

    private boolean isPermissionGranted(@NonNull String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestReadPhoneStatePermission() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestPermission(android.Manifest.permission.READ_PHONE_NUMBERS);
        }
        else {
            requestPermission(android.Manifest.permission.READ_PHONE_STATE);
        }
    }

    private void requestPermission(@NonNull String permission) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSIONS_REQUEST_READ_PHONE_STATE);
    }

    private void showNext() {
        AppConfig.Companion.getOrCreate(this);

        // Automatic setup from app config takes priority over any URL-scheme call in the intent.
        if (ExgateContext.Instance.getOrCreate(this).getShouldSetupAutomaticallyFromAppConfig()) {
            showSetup();
        } else if (URLSchemeCall.Companion.canCreateBy(getIntent())) {
            URLSchemeCall call = new URLSchemeCall(getIntent());

            if(call.isActivateRequest()) {
                showLogin();
            } else {
                showSetup();
            }
        } else {
            showLogin();
        }
    }

    private void showLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        Intent source = getIntent();
        if (ActivityCallRequest.Companion.canCreateBy(source, this)) {
            // Only the "url" extra is forwarded, and only when ActivityCallRequest accepts the
            // source intent.
            i.putExtra("url", source.getStringExtra("url"));
        }
        startActivity(i);
        // Finishing removes this screen, so Back from login or setup does not return here.
        finish();
    }

    private void showSetup() {
        Intent i = new Intent(this, SetupActivity.class);
        // The launching intent's data, such as a URL-scheme URI, is handed on to SetupActivity.
        i.setData(getIntent().getData());
        startActivity(i);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results count as denied; a denial requests the permission again only while the
        // system still asks the user, else this screen stays open.
        boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The request code is checked only on the grant branch; the rationale branch runs for any
        // code whose first permission still gets a rationale.
        if (requestCode == PERMISSIONS_REQUEST_READ_PHONE_STATE && granted) {
            showNext();
        } else if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            requestReadPhoneStatePermission();
        }
    }
}
