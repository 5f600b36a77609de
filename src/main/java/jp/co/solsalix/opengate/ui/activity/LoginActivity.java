/*
 * Shows the login screen, fills the name and password fields from the API's stored values on each
 * start, and sends the entered credentials to the API's asynchronous login. The login button logs
 * in directly or, when biometric login is on, first runs a biometric or device-credential prompt
 * whose success loads the cached password into the hidden field and then takes the same path. On
 * success the login callback stores the server message under "og.msg" and pages to the menu
 * screen; when this screen starts again, onStart shows that message and blanks the stored
 * password. isLegacyDesign switches between two layouts and between on-screen buttons and an
 * options menu.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.OpenGateAPI;
import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.exgate.lib.api.keys.OGThemes;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.exgate.lib.proxy.configurator.WebViewProxyConfiguratorFactory;

import java.util.concurrent.Executor;

import jp.co.solsalix.opengate.external.ActivityCallRequest;
import jp.co.solsalix.opengate.permission.PushNotificationPermission;
import jp.co.solsalix.opengate.ui.util.ProgressKt;
import jp.co.solsalix.opengate.ui.util.UIUtils;
import jp.co.solsalix.opengate.ui.webview.Cookies;

public class LoginActivity extends AbstractBaseActivity implements View.OnClickListener{

	private EditText tLoginName;
	private EditText tLoginPassword;
	private Menu actionBarMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// There is no return here, so the layout is still built; the activity closes only when the
		// user presses the dialog's button.
		if (api.getTerminalId() == null) {
			this.showInvalidDeviceError();
		}

		super.setupTheme();

		if (isLegacyDesign) {
			setContentView(R.layout.login_old);
		}
		else {
			setContentView(R.layout.login);
		}
		
		super.setupActionBarDesign(R.id.Menu_toolbar);

		if (!isLegacyDesign) {
			super.setupSideBarDesign(R.id.Login_LineLeft, R.id.Login_LineRight);
			super.setupActionBorderDesign(R.id.Login_ActionBar_Line, false);
		}

		tLoginName = this.findViewById(R.id.Login_tLoginName);
		tLoginPassword = this.findViewById(R.id.Login_tLoginPassword);

		// With biometric login the password field is hidden but still read by doLogin; a successful
		// prompt fills it from the cached password.
		if (biometric.getEnabled()) {
			if (isLegacyDesign) {
				// 生体認証の場合はパスワード欄のレイアウトを非表示にする
				this.findViewById(R.id.Login_lLoginPassword).setVisibility(View.GONE);
			}
			// 生体認証の場合は入力項目を非表示にする
			tLoginPassword.setVisibility(View.GONE);
		}

		// ログインボタン
		Button bLogin = this.findViewById(R.id.Login_bLogin);
		bLogin.setOnClickListener(this);
		UIUtils.setAllCapsOffToButton(bLogin);

		// Only the current design has Info and Preferences views, handled by onClick; the legacy
		// design reaches the same screens through the options menu.
		if (!isLegacyDesign) {
			this.findViewById(R.id.Login_Info).setOnClickListener(this);

			this.findViewById(R.id.Login_Preferences).setOnClickListener(this);

			// テーマに合わせてアイコンを変える
			setupMenuIconImage();
		}

		Intent i = getIntent();
		// MainActivity copies the "url" extra into the intent that starts this screen, so an
		// accepted call request is forwarded as soon as the screen is created.
		if(ActivityCallRequest.Companion.canCreateBy(i, this)) {
			ActivityCallRequest request = new ActivityCallRequest(i, this);
			request.callActivity();
		}

		PushNotificationPermission permission = PushNotificationPermission.Companion.create(this);
		if (permission.getShouldQuery()) {
			permission.request();
		}
	}

	private void showInvalidDeviceError() {
		alert(getString(R.string.msgInvalidDeviceError), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LoginActivity.this.finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A non-null message means a login succeeded earlier, so it is shown and the stored
		// password is blanked before the fields are filled below.
		String msg = (String)super.getStoreObject("og.msg", true);

		if (msg != null) {
			showToast(msg);
			api.setLoginPassword("");
		}

		// If the user chose not to keep the password, it is blanked before being copied, so the
		// field starts empty.
		if (!api.storePassword()) {
			api.setLoginPassword("");
		}

		tLoginPassword.setText(api.getLoginPassword());
		tLoginName.setText(api.getLoginName());

		super.deleteTempDir();

		WebViewProxyConfiguratorFactory.INSTANCE.create(this).clear(null);

		// キャッシュの削除
		WebView webView = new WebView(this);
		webView.clearCache(true);
		webView.destroy();
	}

	@Override
    public void onClick(View v) {

		switch(v.getId()) {
		case R.id.Login_Info:
			super.doPaging(AutherActivity.class);
			break;

		case R.id.Login_Preferences:
			// 設定画面へ
			super.doPaging(SetupActivity.class);
			break;

		case R.id.Login_bLogin:

			// The biometric path ends in doLogin too, but only after a successful prompt.
			if (biometric.getEnabled()) {
				doBiometricLogin();
			}
			else {
				doLogin();
			}
			break;
		}
	}

	private void doLogin() {

		String loginName = StringUtils.toString(tLoginName.getText());
		String loginPassword = StringUtils.toString(tLoginPassword.getText());

		// ログイン名が前回と異なる場合はWebViewの保存用Cookieの中身を全削除
		if (!StringUtils.isEmpty(loginName) && !StringUtils.isEmpty(loginPassword) && !loginName.equals(api.getLoginName())) {
			Cookies.Companion.clearAll();
		}

		ProgressKt.showProgressDialog(this);

		LoginActivity.this.api.doLogin(loginName, loginPassword, new AsyncCallback<OpenGateAPI.APIResult>() {

			@Override
			public void onResult(OpenGateAPI.APIResult result) {

				// Each later check overrides the earlier ones, so a non-null server message
				// replaces any mapped text; an error with an unmapped code and no server message
				// alerts with a null message.
				String message = null;
				if(OpenGateAPI.APIErrorCode.INVALID_SERVER_URL.equals(result.errorCode))	message = getString(R.string.msgIllegalServerErrorExceptSetup);
				if(OpenGateAPI.APIErrorCode.LOGIN_LOGIN_NAME_OR_PASSWORD_EMPTY.equals(result.errorCode)) message = getString(R.string.msgEmptyLoginError);
				if(OpenGateAPI.APIErrorCode.LOGIN_FAILURE.equals(result.errorCode)) message = getString(R.string.msgLoginError);
				if(result.serverMessage != null)	message = result.serverMessage;

				if (result.error) {
					final String msg = message;

					// Closing the progress dialog and alerting are posted to handler instead of
					// running directly in the callback.
					LoginActivity.this.handler.post(new Runnable() {
						@Override
						public void run() {
							ProgressKt.closeProgressDialog(LoginActivity.this);
							alert(msg);
						}
					});
				}
				else {
					// This is stored before paging, so the next onStart of this screen can show
					// it.
					LoginActivity.this.storeObject("og.msg", result.serverMessage);

					LoginActivity.this.handler.post(new Runnable() {
						@Override
						public void run() {
							ProgressKt.closeProgressDialog(LoginActivity.this);
							doPaging(MenuActivity.class);
							// The field is emptied after paging away; onStart refills it from the
							// API's stored password.
							tLoginPassword.setText("");
						}
					});
				}
			}

			@Override
			public void onException(Exception e) {
				LoginActivity.this.handler.post(new Runnable() {
					@Override
					public void run() {
						ProgressKt.closeProgressDialog(LoginActivity.this);
						LoginActivity.this.showSystemError(e);
					}
				});
			}
		});
	}

	private void doBiometricLogin() {

		// With nothing enrolled, the user gets an alert and no prompt is shown.
		if (!biometric.getAvailable()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					alert(getString(R.string.msgBiometricLoginNoneEnrolled));
				}
			});
			return;
		}

		// The main executor makes the callbacks run on the main thread, so
		// onAuthenticationSucceeded can set the field and call doLogin directly.
		Executor executor = ContextCompat.getMainExecutor(this);

		BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {

			// Errors and failed attempts only call super, so this screen shows no message of its
			// own for them.
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				super.onAuthenticationError(errorCode, errString);
			}

			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				super.onAuthenticationSucceeded(result);

				tLoginPassword.setText(LoginActivity.this.api.getLoginPasswordFromCache());
				doLogin();
			}

			@Override
			public void onAuthenticationFailed() {
				super.onAuthenticationFailed();
			}
		});

		// Because device credentials are allowed, the user can fall back to a PIN, pattern or
		// password, and the builder then takes no negative button text.
		BiometricPrompt.PromptInfo promptInfo =
			new BiometricPrompt.PromptInfo.Builder()
				.setTitle(getString(R.string.msgBiometricLoginTitle))
				.setSubtitle(getString(R.string.msgBiometricLoginSubTitle))
				.setAllowedAuthenticators(
					BiometricManager.Authenticators.DEVICE_CREDENTIAL
					| BiometricManager.Authenticators.BIOMETRIC_WEAK)
				.build();

		biometricPrompt.authenticate(promptInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// In the current design nothing is inflated and actionBarMenu stays null.
		if (!isLegacyDesign) {
			return true;
		}

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.login_menu, menu);
		this.actionBarMenu = menu;

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
		case R.id.Login_Menu_go_auther:
			super.doPaging(AutherActivity.class);
			return true;
		case R.id.Login_Menu_go_setting:
			// 設定画面へ
			super.doPaging(SetupActivity.class);
			return true;
		}

		return false;
	}

	/**
	 * テーマに合わせてメニューのアイコン画像を変更する
	 */
	private void setupMenuIconImage() {

		OGThemes theme = api.getTheme();

		// BLACK picks the black drawables; every other theme gets the white ones.
		int preferencesId = (theme == OGThemes.BLACK)?R.drawable.menu_preferences_black:R.drawable.menu_preferences_white;
		int infoId = (theme == OGThemes.BLACK)?R.drawable.menu_info_details_black:R.drawable.menu_info_details_white;

		this.findViewById(R.id.Login_Preferences).setBackground(getResources().getDrawable(preferencesId));
		this.findViewById(R.id.Login_Info).setBackground(getResources().getDrawable(infoId));
	}
}
