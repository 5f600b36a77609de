package jp.co.solsalix.opengate;

import android.content.Context;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.norsatix.exgate.lib.api.cache.PersistentCache;
import com.norsatix.exgate.lib.api.cache.TemporaryCache;
import com.norsatix.exgate.lib.api.context.ExgateContext;
import com.norsatix.exgate.lib.api.crypt.Cryptor;
import com.norsatix.exgate.lib.api.external.AppConfig;
import com.norsatix.exgate.lib.api.timeout.TimeoutManager;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.Map;

import jp.co.solsalix.opengate.diagnostics.CrashlyticsKeys;

/**
 * Starts each test on a fresh device: the device keystore, an SSAID, and the app's process-wide
 * singletons forgotten (Robolectric keeps static state between tests, not the files).
 */
public class AppRule extends ExternalResource {

    @Override
    protected void before() throws Exception {
        AndroidKeyStoreProvider.install();
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d1e2b4a68");
        forget(PersistentCache.class, "cache");
        forget(TemporaryCache.class, "cache");
        forget(ExgateContext.class, "instance");
        forget(AppConfig.class, "instance");
        AppConfig.Companion.setAppConfigBundle(null);
        forget(CrashlyticsKeys.class, "instance");
        forget(Class.forName("jp.co.solsalix.opengate.ui.util.ProgressKt"), "progressDialog");
        ((Map<?, ?>) field(Cryptor.class, "cryptors").get(null)).clear();
        ((Map<?, ?>) field(OpenGateApplication.class, "currentActivities").get(null)).clear();
        TimeoutManager.isChangingActivity = false;
    }

    public static Context context() {
        return ApplicationProvider.getApplicationContext();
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
