/*
 * Base class for the app's screens. It ties each activity to one shared OpenGateAPI client kept in
 * the application object under "og.api", creating the client on first use and warning when its
 * cache had to be rebuilt. onCreate must run before any theme or design helper, because those read
 * the api, isLegacyDesign and timeoutManager it sets. The lifecycle callbacks drive the
 * TimeoutManager: onPause records the suspend time and onResume checks it, while onStart
 * re-registers the activity on the client. Subclasses call setupTheme before setContentView and
 * the setup*Design helpers after it.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.biometric.Biometric;
import com.norsatix.exgate.lib.api.keys.OGThemes;
import com.norsatix.exgate.lib.api.timeout.TimeoutActivity;
import com.norsatix.log.Log;

import java.io.File;
import java.util.Map;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.api.OpenGateAPI;
import jp.co.solsalix.opengate.ui.util.AlertDialogKt;
import jp.co.solsalix.opengate.ui.util.TimeoutManager;
import jp.co.solsalix.opengate.ui.util.ToastKt;
import jp.co.solsalix.opengate.ui.util.UIUtils;

public abstract class AbstractBaseActivity extends AppCompatActivity implements TimeoutActivity {

    /**
     * Shared across activities through the application store. Each activity points the client's
     * currentActivity at itself.
     */
    protected OpenGateAPI api;
    protected TimeoutManager timeoutManager;
    protected Biometric biometric;

    protected Handler handler;
    /**
     * True when the design resource asks for the legacy look or the client's theme is LEGACY. It
     * decides which layouts and colours are used.
     */
    protected boolean isLegacyDesign;
    /**
     * Keeps the resource value from before a LEGACY theme can force isLegacyDesign to true.
     */
    protected boolean isLegacyDesignOriginValue;

    /**
     * Subdirectory of getFilesDir() that deleteTempDir clears.
     */
    public static final String TEMP_DIR_NAME = "temp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("EXGATE_LIB", getClass().getSimpleName() +"/onCreate");
        super.onCreate(savedInstanceState);

        OptimizeEdgeToEdgeKt.optimizeEdgeToEdge(this);

        biometric = new Biometric(this);

        // Notification channels exist only from Android 8.0 (API 26). Creating one with an
        // existing id updates that channel rather than adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }

        OpenGateApplication.setCurrentActivity(getClass(), this);

        // The first activity creates and stores the client, and later activities reuse it. The
        // cache warning is shown only by the activity that created the client.
        api = (OpenGateAPI) getStoreObject("og.api");
        if (api == null) {
            OpenGateAPI.CreationResult creationResult = OpenGateAPI.create(this);
            api = creationResult.openGateAPI;
            if (creationResult.cacheBroken) {
                AlertDialogKt.alert(this, getString(R.string.msgCacheError), null);
            }
            storeObject("og.api", api);
        }
        // This must follow the lookup, so that a reused client points at this activity and not at
        // the previous one.
        api.setCurrentActivity(this);

        // Built after api is resolved, because the timeout manager is constructed with it.
        timeoutManager = new TimeoutManager(this, api);

        // The no-argument Handler binds to the creating thread's looper, which is the main thread
        // in onCreate. onExceptionWhenCheckTimeout posts UI work to it.
        handler = new Handler();

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // FLAG_SECURE blocks screenshots and hides the window in the recent-apps preview whenever
        // the client disallows capture.
        if (!api.canCaptureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        isLegacyDesign = getResources().getBoolean(R.bool.IsLegacyDesign);
        isLegacyDesignOriginValue = isLegacyDesign;


        // Example: a resource value of false with theme LEGACY gives isLegacyDesign true, while
        // isLegacyDesignOriginValue stays false.
        if (!isLegacyDesign && api.getTheme() == OGThemes.LEGACY) {
            isLegacyDesign = true;
        }
    }

    /**
     * Installs a hidden, indeterminate spinner as the action bar's custom view. It needs an action
     * bar, so it runs only after setSupportActionBar.
     */
    private void setupProgressBar() {
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(progressBar);
    }

    @Override
    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        // Does nothing when there is no action bar or setupProgressBar has not yet installed the
        // custom view.
        if (getSupportActionBar() != null && getSupportActionBar().getCustomView() != null) {
            getSupportActionBar().getCustomView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showSystemError(Throwable e) {
        Log.e("EXGATE_LIB", "Unknown error occured.", e);

        ToastKt.getToast(this).showSystemError(e);
    }

    protected int getResourceId(String name, String type) {
        // getIdentifier returns 0 when no resource matches, so a design-prefixed name wins and the
        // plain name is the fallback. Example: design code "b" with name "logo" tries "b_logo"
        // first, then "logo".
        if (getDesignResourceId(name, type) == 0) {
            return getResources().getIdentifier(name, type, getPackageName());
        } else {
            return getDesignResourceId(name, type);
        }
    }

    private int getDesignResourceId(String name, String type) {
        return getResources().getIdentifier(getDesignCode() + "_" +name, type, getPackageName());
    }

    protected String getDesignCode() {
        return api.getDesignCode();
    }

    @Override
    protected void onDestroy() {
        Log.d("EXGATE_LIB", getClass().getSimpleName() +"/onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("EXGATE_LIB", getClass().getSimpleName() +"/onPause");
        super.onPause();

        // Records when the screen left the foreground, so the next onResume can measure the
        // elapsed time.
        timeoutManager.storeSuspendTime();
    }

    @Override
    protected void onRestart() {
        Log.d("EXGATE_LIB", getClass().getSimpleName() +"/onRestart");
        super.onRestart();
    }

    @Override
    public void onTimeout() {
        timeoutManager.defaultOnTimeout();
    }

    @Override
    public void onExceptionWhenCheckTimeout(final Exception exception) {
        // Posting through the main-thread handler lets this be called from any thread while the
        // toast is still shown on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastKt.getToast(AbstractBaseActivity.this).showSystemError(exception);
            }
        });
    }

    @Override
    protected void onResume() {
        Log.d("EXGATE_LIB", getClass().getSimpleName() +"/onResume");
        super.onResume();

        // The flag is cleared only after checkTimeout runs, so that check still sees the value it
        // had before this resume.
        timeoutManager.checkTimeout();
        TimeoutManager.isChangingActivity = false;
    }

    @Override
    protected void onStart() {
        Log.d("EXGATE_LIB", getClass().getSimpleName() +"/onStart");
        super.onStart();

        // Re-registering matters when returning to an activity whose onCreate already ran, because
        // another screen may have taken the shared client's currentActivity in the meantime.
        api.setCurrentActivity(this);
        storeObject("og.current.activity", getClass());
    }

    @Override
    protected void onStop() {
        Log.d("EXGATE_LIB", getClass().getSimpleName() +"/onStop");
        super.onStop();
    }

    public void doPaging(Class<?> clazz) {
        UIUtils.doPaging(this, clazz);
    }

    public void doPaging(Class<?> clazz, Map<String, ?> extra) {
        UIUtils.doPaging(this, clazz, extra);
    }

    /**
     * All storage goes through the application object, which outlives individual activities, so
     * every screen sees the same values.
     */
    public void storeObject(String key, Object object) {
        ((OpenGateApplication)getApplication()).setObject(key, object);
    }

    public Object getStoreObject(String key) {
        return ((OpenGateApplication)getApplication()).getObject(key);
    }

    public Object getStoreObject(String key, boolean removeAfterGet) {
        return ((OpenGateApplication)getApplication()).getObject(key, removeAfterGet);
    }

    public AlertDialog alert(String message) {
        return AlertDialogKt.alert(this, message, null);
    }

    public AlertDialog alert(String message, DialogInterface.OnClickListener positiveListener) {
        return AlertDialogKt.alert(this, message, positiveListener);
    }

    public void showToast(int msgId) {
        ToastKt.getToast(this).show(msgId);
    }

    public void showToast(String message) {
        ToastKt.getToast(this).show(message);
    }

    public Handler getHandler() {
        return handler;
    }

    protected void deleteTempDir() {
        File tempDir = new File(getFilesDir(), TEMP_DIR_NAME);
        if (tempDir.exists()) {
            // Deletes only the entries directly inside the temp directory, then the directory
            // itself. The results of the delete calls are not checked.
            for (String fileName : tempDir.list()) {
                File file = new File(tempDir, fileName);
                file.delete();
            }
            tempDir.delete();
        }
    }

    public void logout(String reason) {
        // The client logs out first, and then the login screen opens.
        api.logout(reason);
        doPaging(LoginActivity.class);
    }

    protected void setupTheme() {
        Drawable background;
        OGThemes theme = api.getTheme();

        // Legacy design takes priority. Otherwise BLACK gets the dark style and every other theme
        // gets the white style.
        if (isLegacyDesign) {
            setTheme(R.style.Default);
            background = new ColorDrawable(getResources().getColor(R.color.background_default));
        } else if (theme == OGThemes.BLACK) {
            setTheme(R.style.AppTheme_Black);
            background = new ColorDrawable(getResources().getColor(R.color.background_black));
        } else {
            setTheme(R.style.AppTheme_White);
            background = new ColorDrawable(getResources().getColor(R.color.background_white));

            // Dark status bar icons are requested only for the white theme, so they stay readable
            // on the light background.
            WindowInsetsControllerCompat windowInsetsController =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            windowInsetsController.setAppearanceLightStatusBars(true);
        }

        getWindow().getDecorView().setBackground(background);
    }

    /**
     * アクションバーの各種デザインを設定 ::
     * ロゴ、プログレスバー
     */
    protected void setupActionBarDesign(final int toolbarId){
        // The toolbar must be installed first, because the calls below and setupProgressBar all go
        // through getSupportActionBar().
        Toolbar toolbar = findViewById(toolbarId);
        setSupportActionBar(toolbar);

        if (!isLegacyDesign) {
            int logoId;
            if (api.getTheme() == OGThemes.BLACK){
                logoId = R.drawable.exgate_logo_black;
            }else{
                logoId = R.drawable.exgate_logo_white;
            }
            // In the modern design, the title text is replaced by the theme's logo.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(logoId);

        }

        setupProgressBar();
    }

    /**サイドバーの各種デザインを設定 :: 背景色*/
    protected void setupSideBarDesign(final int lineLeftId, final int lineRightId){
        ColorDrawable sideBarColorDrawable;
        // Any theme other than BLACK, including LEGACY, uses the white colour. The border and
        // screen-title helpers below split the themes the same way.
        if (api.getTheme() == OGThemes.BLACK){
            sideBarColorDrawable = new ColorDrawable(getResources().getColor(R.color.sideBar_black));
        }else {
            sideBarColorDrawable = new ColorDrawable(getResources().getColor(R.color.sideBar_white));
        }
        //サイドバーの背景設定
        View lineRight = findViewById(lineRightId);
        View lineLeft = findViewById(lineLeftId);
        lineRight.setBackground(sideBarColorDrawable);
        lineLeft.setBackground(sideBarColorDrawable);
    }

    /**actionbarの仕切り線を設定*/
    protected void setupActionBorderDesign(int actionBarBorder, boolean isSingleLine){
        int actionbarBorderId;
        if (api.getTheme() == OGThemes.BLACK) {
            if (isSingleLine) {
                actionbarBorderId = R.drawable.actionbar_line_single_black;
            }else {
                actionbarBorderId = R.drawable.actionbar_line_double_black;
            }

        } else {
            if (isSingleLine) {
                actionbarBorderId = R.drawable.actionbar_line_single_white;
            }else {
                actionbarBorderId = R.drawable.actionbar_line_double_white;
            }
        }
        ((ImageView)findViewById(actionBarBorder)).setImageResource(actionbarBorderId);
    }

    protected void setupScreenTitleDesign(final int screenTitleId){
        ColorDrawable drawable;
        int textColor;

        if(api.getTheme() == OGThemes.BLACK) {
            drawable = new ColorDrawable(getResources().getColor(R.color.screen_title_background_black));
            textColor = getResources().getColor(R.color.screen_title_text_black);
        }else{
            drawable = new ColorDrawable(getResources().getColor(R.color.screen_title_background_white));
            textColor = getResources().getColor(R.color.screen_title_text_white);
        }

        // The view behind screenTitleId must be a TextView, because it is cast to set the text
        // colour.
        findViewById(screenTitleId).setBackground(drawable);
        ((TextView)findViewById(screenTitleId)).setTextColor(textColor);
    }

    @Override
    public boolean shouldCheckTimeout() {
        return false;
    }
}
