/*
 * Drives the setup screen, where the user enters the server URL, tenant code, login name and
 * password and registers them through api.doSetup, moving on to LoginActivity when that succeeds.
 * onCreate picks a layout from the legacy-design flags and the current theme, fills the fields
 * from the api and shows device details. It can also fill and submit the form with no tap, either
 * from an incoming URL-scheme intent or from AppConfig. The view fields are assigned in onCreate
 * and later read by doSetup and setupFromAppConfigWithLoginName, so both need onCreate to have run
 * first. The screen also holds a theme spinner, a biometric switch and a cookie-clear button.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.OpenGateAPI;
import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.exgate.lib.api.call.RedirectURLScheme;
import com.norsatix.exgate.lib.api.call.RedirectURLSchemeInput;
import com.norsatix.exgate.lib.api.context.ExgateContext;
import com.norsatix.exgate.lib.api.external.AppConfig;
import com.norsatix.exgate.lib.api.external.URLScheme;
import com.norsatix.exgate.lib.api.keys.OGThemes;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.log.Log;

import jp.co.solsalix.opengate.external.URLSchemeCall;
import jp.co.solsalix.opengate.ui.util.ProgressKt;
import jp.co.solsalix.opengate.ui.util.UIUtils;
import jp.co.solsalix.opengate.ui.webview.Cookies;

/**
 * Handles the Cancel, Update and Clear Cookies buttons itself through onClick.
 */
public class SetupActivity extends AbstractBaseActivity implements View.OnClickListener {
	private EditText tServerUrl;
	private EditText tTenantCode;
	private EditText tLoginName;
	private EditText tLoginPassword;
	/**
	 * doSetup reads this switch's checked state even when it is hidden because biometric hardware
	 * is unavailable.
	 */
	private SwitchCompat switchBiometricLogin;

	/**
	 * Given an adapter only when isLegacyDesignOriginValue is false, so its items and listener
	 * exist only in that case.
	 */
	private Spinner sTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// レイアウトファイルの指定
			this.setupTheme();

			// When the original legacy flag is set, the old layout is always used and the theme
			// picker and its label are hidden. Otherwise the layout follows the stored theme, and
			// only OGThemes.LEGACY selects the old one.
			if (this.isLegacyDesignOriginValue) {
				setContentView(R.layout.setup_old);
				findViewById(R.id.Setup_sTheme).setVisibility(View.GONE);
				findViewById(R.id.Setup_lTheme).setVisibility(View.GONE);
			} else {
				if (this.api.getTheme() == OGThemes.LEGACY) {
					setContentView(R.layout.setup_old);
				} else {
					setContentView(R.layout.setup);
				}
			}
			// アクションバーを設定
			setupActionBarDesign(R.id.Setup_toolbar);

			// The side lines, border, title styling, theme colours and scroll hint apply only to
			// the non-legacy design; this checks isLegacyDesign, a different field from
			// isLegacyDesignOriginValue.
			if (!this.isLegacyDesign) {
				setupSideBarDesign(R.id.Setup_LineLeft, R.id.Setup_LineRight);

				setupActionBorderDesign(R.id.Setup_ActionBar_Line, true);
				setupScreenTitleDesign(R.id.Setup_lScreenTitle);

				// デザイン変更色反映
				setChangeColor();

				setupScrollInfo();
			}

			Button bCancel = findViewById(R.id.Setup_bCancel);
			bCancel.setOnClickListener(this);
			UIUtils.setAllCapsOffToButton(bCancel);

			Button bUpdate = findViewById(R.id.Setup_bUpdate);
			bUpdate.setOnClickListener(this);
			UIUtils.setAllCapsOffToButton(bUpdate);

			Button bClearCookies = findViewById(R.id.Setup_bClearCookies);
			bClearCookies.setOnClickListener(this);
			UIUtils.setAllCapsOffToButton(bClearCookies);

			TextView tModel = findViewById(R.id.Setup_tModel);
			tModel.setText(this.api.getModelString());

			tServerUrl = findViewById(R.id.Setup_tServerUrl);
			tServerUrl.setText(this.api.getServerUrl());

			tTenantCode = findViewById(R.id.Setup_tTenantCode);
			tTenantCode.setText(this.api.getTenantCode());

			tLoginName = findViewById(R.id.Setup_tLoginName);
			tLoginName.setText(this.api.getLoginName());

			// The password is not filled from the api, so it starts empty unless a URL scheme
			// supplies it below.
			tLoginPassword = findViewById(R.id.Setup_tLoginPassword);

			switchBiometricLogin = findViewById(R.id.Setup_switchBiometricLogin);

			sTheme = findViewById(R.id.Setup_sTheme);
			if (!this.isLegacyDesignOriginValue) {
				this.initSpinner();
			}

			// Without biometric hardware, the label, container and switch are all hidden rather
			// than disabled.
			if (this.biometric.getHardwareAvailable()) {
				switchBiometricLogin.setChecked(this.biometric.getEnabled());
			} else {
				findViewById(R.id.Setup_lBiometricLogin).setVisibility(View.GONE);
				findViewById(R.id.Setup_layoutBiometricLogin).setVisibility(View.GONE);
				switchBiometricLogin.setVisibility(View.GONE);
			}

			String terminalId = this.api.getTerminalId();
			// Only the first 16 characters are shown, so a 40-character id displays as its first
			// 16. A null id is passed to setText unchanged.
			if (terminalId!=null && terminalId.length()>16) {
				terminalId = terminalId.substring(0, 16);
			}

			final TextView tTerminalId = findViewById(R.id.Setup_tUdid);
			tTerminalId.setText(terminalId);
			tTerminalId.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					if (clipboardManager != null) {
						// Copies the displayed text, so the clipboard gets the 16-character
						// truncated id, not the full value.
						ClipData clip = ClipData.newPlainText("", tTerminalId.getText());
						clipboardManager.setPrimaryClip(clip);
						showToast(R.string.msgTerminalIdCopied);
					}
					// Returning false reports the long click as not consumed.
					return false;
				}
			});

			TextView tTelNo = findViewById(R.id.Setup_tTelNo);
			tTelNo.setText(this.api.getTelNo());

			TextView lTelNo = findViewById(R.id.Setup_lTelNo);
			// INVISIBLE rather than GONE keeps the label and value taking up space, so the layout
			// does not shift when there is no phone number.
			if (StringUtils.isEmpty(this.api.getTelNo())) {
				lTelNo.setVisibility(View.INVISIBLE);
				tTelNo.setVisibility(View.INVISIBLE);
			}

			// URLScheme
			if (URLSchemeCall.Companion.canCreateBy(this.getIntent())) {
				URLSchemeCall call = new URLSchemeCall(this.getIntent());
				this.tServerUrl.setText(call.getUrlScheme().getServerUrl());
				this.tLoginName.setText(call.getUrlScheme().getLoginName());
				this.tLoginPassword.setText(call.getUrlScheme().getLoginPassword());
				this.tTenantCode.setText(call.getUrlScheme().getTenantCode());

				this.api.setAutoAcceptPassword(call.getUrlScheme().getAutoAcceptPassword());
				this.api.setAutoAcceptPeriod(call.getUrlScheme().getAutoAcceptPeriod());

				this.doSetup();
			}


			// AppConfig
			AppConfig appConfig = AppConfig.Companion.getOrCreate(this);
			ExgateContext context = ExgateContext.Instance.getOrCreate(this);
			// If AppConfig has no login name, the redirect API is called with the configured
			// server, tenant and mail address, and the login name is taken from the URI it
			// returns. On failure the error is only logged and the form is left for manual entry.
			if (context.getShouldSetupAutomaticallyFromAppConfig()) {
				if (!appConfig.getLoginNameProvided()) {
					RedirectURLSchemeInput input = new RedirectURLSchemeInput(appConfig.getServerURL(), appConfig.getTenantCode(), appConfig.getLoginName(), null, appConfig.getMailAddress());
					new RedirectURLScheme(input).executeForJava(new AsyncCallback<Uri>() {
						@Override
						public void onResult(Uri result) {
							URLScheme urlScheme = new URLScheme(result);
							String loginName = urlScheme.getLoginName();
							setupFromAppConfigWithLoginName(loginName);
							// persist runs right after the setup has been posted to the handler,
							// so it happens before doSetup itself executes.
							appConfig.persist();
						}

						@Override
						public void onException(Exception e) {
							Log.e("EXGATE_LIB", "Failed to call redirectURLScheme API", e);
						}
					});
				} else {
					setupFromAppConfigWithLoginName(appConfig.getLoginName());
					appConfig.persist();
				}
			}
		} catch (Exception e) {
			Log.e("EXGATE_LIB", e.getMessage(), e);
			alert(getString(R.string.msgUnknownError), null);
		}
	}

	/**
	 * Posts to handler so the views are touched on the handler's thread even when called from the
	 * redirect API callback. AppConfig is read again there, and the password and both auto-accept
	 * settings are cleared to null before submitting.
	 */
	private void setupFromAppConfigWithLoginName(String loginName) {
		handler.post(() -> {
			AppConfig appConfig = AppConfig.Companion.getOrCreate(this);
			tServerUrl.setText(appConfig.getServerURL());
			tLoginName.setText(loginName);
			tLoginPassword.setText(null);
			tTenantCode.setText(appConfig.getTenantCode());
			api.setAutoAcceptPassword(null);
			api.setAutoAcceptPeriod(null);
			doSetup();
		});
	}

	/**
	 * Shows the scroll hint only when the content height differs from the scroll view height. The
	 * listener is never removed, so this check runs on every layout pass.
	 */
	private void setupScrollInfo() {
		final ScrollView scrollView = findViewById(R.id.Setup_scroll);
		final ViewGroup layoutInScrollView = findViewById(R.id.Setup_layoutInScroll);
		final TextView scrollInfo = findViewById(R.id.Setup_scrollInfo);
		layoutInScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (layoutInScrollView.getHeight() == scrollView.getHeight()) {
					scrollInfo.setVisibility(View.GONE);
				} else {
					scrollInfo.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Any click other than Update or Clear Cookies, which here means Cancel, goes to
		// LoginActivity without saving anything.
		switch (v.getId()) {
			default:
				this.doPaging(LoginActivity.class);
				break;

			case R.id.Setup_bUpdate:
				this.doSetup();
				break;

			case R.id.Setup_bClearCookies:
				this.clearCookies();
				break;
		}
	}

	/**
	 * Takes the current field text as strings plus the switch state, then shows the progress
	 * dialog. The API result is handled in the callback, and every path closes the dialog on the
	 * handler before alerting or navigating.
	 */
	private void doSetup() {
		String serverUrl = StringUtils.toString(this.tServerUrl.getText());
		String tenantCode = StringUtils.toString(this.tTenantCode.getText());
		String loginName = StringUtils.toString(this.tLoginName.getText());
		String loginPassword = StringUtils.toString(this.tLoginPassword.getText());
		boolean biometricLogin = this.switchBiometricLogin.isChecked();

		ProgressKt.showProgressDialog(this);

		this.api.doSetup(
			serverUrl,
			tenantCode,
			loginName,
			loginPassword,
			biometricLogin,
			new AsyncCallback<OpenGateAPI.APIResult>() {
				@Override
				public void onResult(final OpenGateAPI.APIResult result) {
					// The checks run in order, so a later matching code overrides an earlier
					// message, and a server message overrides all of them. An error with an
					// unlisted code and no server message reaches alert with a null message.
					String msg = null;

					if (OpenGateAPI.APIErrorCode.SETUP_SERVER_URL_EMPTY.equals(result.errorCode)) {
						msg = getString(R.string.msgEmptyServerError);
					}
					if (OpenGateAPI.APIErrorCode.INVALID_SERVER_URL.equals(result.errorCode)) {
						msg = getString(R.string.msgIllegalServerError);
					}
					if (OpenGateAPI.APIErrorCode.SETUP_LOGIN_NAME_OR_PASSWORD_OR_TENANT_CODE_EMPTY.equals(result.errorCode)) {
						msg = getString(R.string.msgEmptySetupInfoError);
					}
					if (OpenGateAPI.APIErrorCode.SETUP_AUTH_FAILURE.equals(result.errorCode)) {
						msg = getString(R.string.msgInvalidSetupInfoError);
					}
					if (result.serverMessage != null) {
						msg = result.serverMessage;
					}

					// Only result.error decides failure. A non-error result goes to LoginActivity
					// even if a message was set above.
					if (result.error) {
						final String finalMsg = msg;
						handler.post(new Runnable() {
							@Override
							public void run() {
								ProgressKt.closeProgressDialog(SetupActivity.this);
								alert(finalMsg);
							}
						});
						return;
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							ProgressKt.closeProgressDialog(SetupActivity.this);
							doPaging(LoginActivity.class);
						}
					});
				}

				@Override
				public void onException(final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							ProgressKt.closeProgressDialog(SetupActivity.this);
							showSystemError(e);
						}
					});
				}
			}
		);
	}

	/**
	 * Clears every stored cookie, then confirms with a toast.
	 */
	private void clearCookies() {
		Cookies.Companion.clearAll();

		showToast(R.string.msgClearCookie);
	}

	/**
	 * OGThemes.BLACK selects the black colour resources; every other theme, including LEGACY, uses
	 * the white ones.
	 */
	private void initSpinner() {
		// アダプターを作成する。
		final int textColor;
		final Drawable backgroundColor;
		if (this.api.getTheme() == OGThemes.BLACK) {
			textColor = this.getResources().getColor(R.color.secondaryTextViewColor_black);
			backgroundColor = new ColorDrawable(this.getResources().getColor(R.color.background_black));
		} else {
			textColor = this.getResources().getColor(R.color.secondaryTextViewColor_white);
			backgroundColor = new ColorDrawable(this.getResources().getColor(R.color.background_white));
		}

		ArrayAdapter<OGThemes> spinnerAdapter = new ArrayAdapter<OGThemes>(this, android.R.layout.simple_spinner_item, OGThemes.values()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is restyled and its text reset each time, because it may have
				// been drawn for another position.
				if (convertView == null) {
					convertView = super.getView(position, convertView, parent);
				}

				TextView textView = (TextView) convertView;
				textView.setTextSize(18f);
				textView.setTextColor(textColor);
				textView.setText(this.getItem(position).getColorName(getContext().getResources()));
				textView.setBackground(SetupActivity.this.getResources().getDrawable(R.drawable.sppiner_border));
				return convertView;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = super.getDropDownView(position, convertView, parent);
				}

				TextView textView = (TextView) convertView;
				// Unit 0 means raw pixels, which matches getDimension returning pixels, so the
				// dimension is not scaled twice.
				textView.setTextSize(0, SetupActivity.this.getResources().getDimension(R.dimen.baseTextSize));
				textView.setPadding(1, 20, 2, 2);

				textView.setTextColor(textColor);
				textView.setText(this.getItem(position).getColorName(getContext().getResources()));
				textView.setBackground(backgroundColor);
				return convertView;
			}
		};

		this.sTheme.setAdapter(spinnerAdapter);
		OGThemes theme = this.api.getTheme();
		// The stored theme's index in OGThemes.values() is selected before the listener is
		// attached.
		int position = spinnerAdapter.getPosition(theme);
		this.sTheme.setSelection(position, false);

		// アイテム選択時処理登録
		this.sTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Every selection saves the theme through api.setTheme and shows a toast. The
				// current layout is not reloaded here.
				OGThemes selectedItem = isLegacyDesignOriginValue ? null : (OGThemes) sTheme.getSelectedItem();
				api.setTheme(selectedItem);

				Toast.makeText(SetupActivity.this,
					R.string.msgThemeChanged,
					Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

	}

	/**
	 * Recolours the phone number, terminal id, model and biometric switch text, and sets the
	 * navigation bar background, using black resources for OGThemes.BLACK and white ones for every
	 * other theme.
	 */
	private void setChangeColor() {
		final int backColor;
		final int telnoTextColor;
		if (this.api.getTheme() == OGThemes.BLACK) {
			backColor = this.getResources().getColor(R.color.navi_black);
			telnoTextColor = this.getResources().getColor(R.color.secondaryTextViewColor_black);
		} else {
			backColor = this.getResources().getColor(R.color.navi_white);
			telnoTextColor = this.getResources().getColor(R.color.secondaryTextViewColor_white);
		}

		TextView tTelNo = findViewById(R.id.Setup_tTelNo);
		tTelNo.setTextColor(telnoTextColor);

		TextView tUdid = findViewById(R.id.Setup_tUdid);
		tUdid.setTextColor(telnoTextColor);

		TextView tModel = findViewById(R.id.Setup_tModel);
		tModel.setTextColor(telnoTextColor);

		SwitchCompat biometricLoginSwitch = findViewById(R.id.Setup_switchBiometricLogin);
		biometricLoginSwitch.setTextColor(telnoTextColor);

		//ナビゲーションバー背景色
		final View viewNavi = findViewById(R.id.Setup_Navi);
		viewNavi.setBackgroundColor(backColor);
	}
}
