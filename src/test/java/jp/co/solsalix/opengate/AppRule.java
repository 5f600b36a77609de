package jp.co.solsalix.opengate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.norsatix.exgate.lib.api.cache.PersistentCache;
import com.norsatix.exgate.lib.api.cache.TemporaryCache;
import com.norsatix.exgate.lib.api.context.ExgateContext;
import com.norsatix.exgate.lib.api.crypt.Cryptor;
import com.norsatix.exgate.lib.api.external.AppConfig;
import com.norsatix.exgate.lib.api.timeout.TimeoutManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import org.junit.rules.ExternalResource;
import org.slf4j.LoggerFactory;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.Map;

import jp.co.solsalix.opengate.diagnostics.CrashlyticsKeys;

/**
 * Starts each test on a fresh device: the device keystore, an SSAID, and the app's process-wide
 * singletons forgotten (Robolectric keeps static state between tests, not the files).
 */
public class AppRule extends ExternalResource {
    public static final String SSAID = "5f3a9c0d1e2b4a68";

    @Override
    protected void before() throws Exception {
        AndroidKeyStoreProvider.install();
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, SSAID);
        forget(PersistentCache.class, "cache");
        forget(TemporaryCache.class, "cache");
        forget(ExgateContext.class, "instance");
        forget(AppConfig.class, "instance");
        AppConfig.Companion.setAppConfigBundle(null);
        forget(CrashlyticsKeys.class, "instance");
        forget(Class.forName("jp.co.solsalix.opengate.ui.util.ProgressKt"), "progressDialog");
        ((Map<?, ?>) field(Cryptor.class, "cryptors").get(null)).clear();
        ((Map<?, ?>) field(OpenGateApplication.class, "currentActivities").get(null)).clear();
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        TimeoutManager.isChangingActivity = false;
        // the log file follows this test's files folder
        LoggerContext logs = (LoggerContext) LoggerFactory.getILoggerFactory();
        logs.reset();
        new ContextInitializer(logs).autoConfig();
    }

    public static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Runs the main looper until the condition holds: answers arrive on OkHttp's threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            SystemClock.sleep(10); // the looper's clock
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the given one starts, once it has started one (permission requests passed over). */
    public static Intent awaitStarted(Activity activity) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started[0].getAction()));
        return started[0];
    }

    /** The message of the latest alert once it is one other than the given one (progress aside). */
    public static String awaitAlert(Dialog previous) {
        await(() -> ShadowAlertDialog.getLatestDialog() != previous && ShadowAlertDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
        return shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    private static void forget(Class<?> owner, String name) throws Exception {
        field(owner, name).set(null, null);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
