/*
 * Shows the app's information screen: version number, device model string and a privacy-policy
 * link, with one button to send logs and one to return to login. onCreate relies on the base class
 * for the shared client and the legacy flag. It applies the theme before inflating, picks the
 * legacy or modern layout, and recolours the modern layout in setChangeThemeColor. Both buttons
 * report to onClick, and the privacy link opens a Custom Tab coloured to match the screen.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.keys.OGThemes;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.log.LogSender;
import jp.co.solsalix.opengate.ui.util.ToastKt;
import jp.co.solsalix.opengate.ui.util.UIUtils;

public class AutherActivity extends AbstractBaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// setupTheme must run before setContentView, so that the chosen style applies to the
		// inflated views.
		super.setupTheme();

		if (isLegacyDesign) {
			setContentView(R.layout.auther_old);
		}else {
			setContentView(R.layout.auther);
		}
		Toolbar toolbar = findViewById(R.id.Auther_toolbar);
		// The toolbar is installed directly rather than through setupActionBarDesign, so this
		// screen gets no progress spinner.
		setSupportActionBar(toolbar);

		if (!isLegacyDesign) {
			// The legacy layout keeps its own colours.
			setChangeThemeColor();
		}

		TextView lVer = findViewById(R.id.Auther_lVer);
		lVer.setText(getVersionName());
		OpenGateApplication application = (OpenGateApplication) getApplicationContext();
		String webViewVersion = UIUtils.getWebViewVersion();
        // Example: with an overridden WebView reporting 120.0, the label reads the app version, a
        // line break, then "(120.0 embedded)". A null version leaves only the app version.
        if (application.isWebViewOverrided() && webViewVersion != null) {
			lVer.setText(lVer.getText() +"\n" +"(" +webViewVersion + " embedded)");
		}

		TextView lModel = findViewById(R.id.Auther_lModel);
		lModel.setText(api.getModelString());

		TextView lPrivacyPolicy = findViewById(R.id.Auther_lPrivacyPolicy);
		lPrivacyPolicy.setOnClickListener(v -> {
			Uri url = Uri.parse("https://www.vendor.example/privacy/");

			int backgroundColorId;
			// The Custom Tab toolbar matches the screen background: light for the legacy design,
			// otherwise the black or white theme colour.
			if (isLegacyDesign) {
				backgroundColorId = android.R.color.background_light;
			} else {
				if (api.getTheme() == OGThemes.BLACK) {
					backgroundColorId = R.color.background_black;
				} else {
					backgroundColorId = R.color.background_white;
				}
			}

			CustomTabColorSchemeParams defParams = new CustomTabColorSchemeParams.Builder()
					.setToolbarColor(getResources().getColor(backgroundColorId))
					.build();
			CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
					.setDefaultColorSchemeParams(defParams).build();

			customTabsIntent.launchUrl(this, url);
		});

		Button bBack = findViewById(R.id.Auther_bBack);
		Button bSendLogs = findViewById(R.id.Auther_bSendLogs);
		// Both buttons use this activity as their listener and have all-caps turned off.
		for(Button item : new Button[]{bBack, bSendLogs}){
			item.setOnClickListener(this);
			UIUtils.setAllCapsOffToButton(item);
		}
	}

	private CharSequence getVersionName(){
		return UIUtils.getVersionNo(this);
	}

	@Override
	public void onClick(View view) {
		// Only the send-logs button is checked. Every other registered view, here only the back
		// button, returns to login. The toast appears as soon as send() returns.
		if (view.getId() == R.id.Auther_bSendLogs) {
			new LogSender(this).send();

			ToastKt.getToast(this).show(R.string.msgLogsSent);
		} else {
			super.doPaging(LoginActivity.class);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the temp directory before the base class's onDestroy runs.
		deleteTempDir();
		super.onDestroy();
	}

	/**
	 * Repeats the base design helpers for this layout's ids, always with the single-line border.
	 * Non-BLACK themes get the white set.
	 */
	private void setChangeThemeColor(){
		ColorDrawable sideBarColorDrawable;
		ColorDrawable screenTitleDrawable;
		int screenTitleTextColor;
		int secondaryTextColor;


		int logoId;
		int actionbarBorderId;

		if (api.getTheme() == OGThemes.BLACK){
			sideBarColorDrawable = new ColorDrawable(getResources().getColor(R.color.sideBar_black));

			screenTitleDrawable = new ColorDrawable(getResources().getColor(R.color.screen_title_background_black));
			screenTitleTextColor = getResources().getColor(R.color.screen_title_text_black);

			secondaryTextColor = getResources().getColor(R.color.secondaryTextViewColor_black);

			logoId = R.drawable.exgate_logo_black;
			actionbarBorderId = R.drawable.actionbar_line_single_black;

		}else{

			sideBarColorDrawable = new ColorDrawable(getResources().getColor(R.color.sideBar_white));

			screenTitleDrawable = new ColorDrawable(getResources().getColor(R.color.screen_title_background_white));
			screenTitleTextColor = getResources().getColor(R.color.screen_title_text_white);

			secondaryTextColor = getResources().getColor(R.color.secondaryTextViewColor_white);

			logoId = R.drawable.exgate_logo_white;
			actionbarBorderId = R.drawable.actionbar_line_single_white;
		}

		// As in setupActionBarDesign, the theme logo replaces the title text.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(logoId);

		((TextView)findViewById(R.id.Auther_lVer)).setTextColor(secondaryTextColor);
		((TextView)findViewById(R.id.Auther_lModel)).setTextColor(secondaryTextColor);

		findViewById(R.id.Auther_lScreenTitle).setBackground(screenTitleDrawable);
		((TextView)findViewById(R.id.Auther_lScreenTitle)).setTextColor(screenTitleTextColor);

		//サイドバーの背景設定
		findViewById(R.id.Auther_LineLeft).setBackground(sideBarColorDrawable);
		findViewById(R.id.Auther_LineRight).setBackground(sideBarColorDrawable);

		((ImageView)findViewById(R.id.Auther_ActionBar_Line)).setImageResource(actionbarBorderId);
	}
}
