/*
 * Application subclass whose onCreate turns off HTTP keep-alive, creates the CookieSyncManager and
 * may swap WebView's internal factory provider by reflection. It then publishes itself as the
 * static context, hands itself to LocalProxy and calls deleteFile on the TemporaryCache for this
 * context before calling super.onCreate. The provider swap looks for the provider class first in
 * this app's class path, then in a separately installed package, and records the outcome in
 * isWebViewOverrided. It also keeps a static registry of one activity per class and a per-instance
 * key-value store.
 */
package jp.co.solsalix.opengate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AndroidRuntimeException;
import android.webkit.CookieSyncManager;

import androidx.multidex.MultiDexApplication;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.cache.TemporaryCache;
import com.norsatix.exgate.lib.proxy.LocalProxy;
import com.norsatix.log.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class OpenGateApplication extends MultiDexApplication {
    private static final String WEBVIEW_CHROMIUM_FACTORY_PROVIDER_CLASS_NAME =
            "com.norsatix.com.android.webview.chromium.WebViewChromiumFactoryProvider";
    /**
     * Set in onCreate; getContext returns null until onCreate has reached that assignment.
     */
    private static Context context;
    /**
     * One activity per class: a second setCurrentActivity for the same class replaces the first,
     * and this class never removes entries.
     */
    private static Map<Class<?>, Activity> currentActivities = new HashMap<Class<?>, Activity>();
    /**
     * Objects kept by key for the application's lifetime; getObject with remove true reads and
     * drops the entry.
     */
    private Map<String, Object> hanger = new HashMap<String, Object>();
    /**
     * Written only by getWebViewChromiumFactoryProviderClass, so it stays false when that lookup
     * never runs.
     */
    private boolean isWebViewOverrided = false;

    public static Context getContext() {
        return context;
    }

    public static Activity getCurrentActivity(Class<?> cls) {
        return currentActivities.get(cls);
    }

    public static void setCurrentActivity(Class<?> cls, Activity currentActivity) {
        currentActivities.put(cls, currentActivity);
    }

    @Override
    public void onCreate() {
        // Runs first, so the property is already false when LocalProxy and the cache are set up
        // below.
        setKeepAliveDisable();

        CookieSyncManager.createInstance(this);

        // isKitKat picks the branch; only the KitKat branch attempts the provider swap and the
        // resource id rewrite.
        if (isKitKat()) {
            Log.d("EXGATE_LIB", "OS is KitKat. Change WebViewFactoryProvider if linked.");
            changeWebViewFactoryProvider();
        } else {
            Log.d("EXGATE_LIB", "OS is not KitKat. Skip changing WebViewFactoryProvider.");
        }
        Log.i("EXGATE_LIB", "Application/onCreate");

        // Assigned before LocalProxy and the cache call, so getContext is non-null from this point
        // on.
        context = this;

        LocalProxy.setContext(this);
        TemporaryCache.Instance.getOrCreate(this).deleteFile();

        super.onCreate();
    }

    /**
     * With no provider class found, WebView's provider is left as it is; otherwise any reflection
     * failure becomes a RuntimeException that stops startup.
     */
    private void changeWebViewFactoryProvider() {
        Class<?> webViewChromiumFactoryProviderClass = getWebViewChromiumFactoryProviderClass();
        if (webViewChromiumFactoryProviderClass == null) {
            return;
        }

        Class<?> clazz;
        Field field;
        try {
            clazz = Class.forName("android.webkit.WebViewFactory");
            field = clazz.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            // sProviderInstance is static, so the object argument is ignored and passing the Class
            // works.
            field.set(clazz, webViewChromiumFactoryProviderClass.newInstance());
            rewriteResourceId();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the app's own resource ids into the chromium R classes, field by field.
     */
    private void rewriteResourceId() {
        // Each nested class, for example the one for strings, must have a same-named nested class
        // with a same-named field in the app's R; one missing class or field aborts the whole
        // rewrite through the RuntimeException.
        try {
            Class<?>[] chromiumResources = {Class.forName("org.chromium.content.R"), Class.forName("org.chromium.ui.R")};
            for (Class<?> resourcesClass: chromiumResources) {
                Class<?>[] innerClasses = resourcesClass.getDeclaredClasses();

                for (Class<?> innerClass: innerClasses) {
                    for (Field field: innerClass.getDeclaredFields()) {
                        // Depends only on innerClass: a nested class named string resolves to the
                        // app R class name plus "$string".
                        Class<?> chromiumRClass = Class.forName(R.class.getCanonicalName() + "$" + innerClass.getSimpleName());
                        Log.d("EXGATE_LIB", "Rewrite chromium resource. Target class: " + innerClass.getCanonicalName() + ", Target field: " + field.getName() + ", From: " + chromiumRClass.getCanonicalName());
                        Field mineField = chromiumRClass.getDeclaredField(field.getName());
                        field.setAccessible(true);
                        // R fields are static, so null serves as the receiver for both the read
                        // and the write.
                        field.set(null, mineField.get(null));
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The bundled class wins over the installed package; null means the system WebView stays in
     * use.
     */
    private Class<?> getWebViewChromiumFactoryProviderClass() {
        Class<?> webViewChromiumFactoryProviderClass = getWebViewChromiumFactoryProviderClassFromLocal();

        if (webViewChromiumFactoryProviderClass == null) {
            webViewChromiumFactoryProviderClass = getWebViewChromiumFactoryProviderClassFromApp();
        }

        if (webViewChromiumFactoryProviderClass == null) {
            Log.i("EXGATE_LIB", "Use system WebView");
            isWebViewOverrided = false;
            return webViewChromiumFactoryProviderClass;
        }

        isWebViewOverrided = true;
        return webViewChromiumFactoryProviderClass;
    }

    /**
     * Uses this app's own class loader, so it succeeds only when the provider class is bundled in
     * this app.
     */
    private Class<?> getWebViewChromiumFactoryProviderClassFromLocal() {
        try {
            Class<?> webViewChromiumFactoryProviderClass = Class.forName(WEBVIEW_CHROMIUM_FACTORY_PROVIDER_CLASS_NAME);
            Log.i("EXGATE_LIB", "Class: " + WEBVIEW_CHROMIUM_FACTORY_PROVIDER_CLASS_NAME + " exists. Use it.");
            return webViewChromiumFactoryProviderClass;
        } catch (ClassNotFoundException e) {
            Log.i("EXGATE_LIB", "Class: " + WEBVIEW_CHROMIUM_FACTORY_PROVIDER_CLASS_NAME + " does not exist.");
        }
        return null;
    }

    /**
     * A missing package yields null and the system WebView is used; a present package that lacks
     * the class throws AndroidRuntimeException instead.
     */
    private Class<?> getWebViewChromiumFactoryProviderClassFromApp() {
        Context context;
        String targetAppName = "com.norsatix.mywebview";

        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(targetAppName, 0);
            Log.i("EXGATE_LIB", "MyWebView package exists. Use it.");
            Log.i("EXGATE_LIB", "Loading MyWebView: " + targetAppName +
                    " version " + packageInfo.versionName + " (code " + packageInfo.versionCode + ")");

            // The target package's code is loaded into this process, and the class is then
            // initialized through that package's class loader.
            context = this.createPackageContext(targetAppName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ClassLoader classLoader = context.getClassLoader();
            try {
                return Class.forName(WEBVIEW_CHROMIUM_FACTORY_PROVIDER_CLASS_NAME, true, classLoader);
            } catch (ClassNotFoundException e) {
                throw new AndroidRuntimeException(e);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("EXGATE_LIB", "MyWebView package does not exist.");
            return null;
        }
    }

    /**
     * Logs the previous value, then sets the process-wide property that HttpURLConnection reads to
     * decide on connection reuse.
     */
    private void setKeepAliveDisable() {
        Log.d("EXGATE_LIB", "System default HTTP keep alive setting is: " + System.getProperty("http.keepAlive"));
        System.setProperty("http.keepAlive", "false");
    }

    @Override
    public void onTerminate() {
        Log.d("EXGATE_LIB", "Application/onTerminate");
        super.onTerminate();
    }

    /**
     * The value is read before removal, so it is still returned when remove is true; a missing key
     * and a stored null both give null.
     */
    public Object getObject(String key, boolean remove) {
        Object object = hanger.get(key);
        if (remove) {
            hanger.remove(key);
        }
        return object;
    }

    public Object getObject(String key) {
        return getObject(key, false);
    }

    public void setObject(String key, Object value) {
        hanger.put(key, value);
    }

    /**
     * True only after a provider class was found by getWebViewChromiumFactoryProviderClass.
     */
    public boolean isWebViewOverrided() {
        return isWebViewOverrided;
    }

    /**
     * Its result decides which onCreate branch runs; when it is false, the provider swap and the
     * resource id rewrite are skipped.
     */
    private boolean isKitKat() {
        return false;
    }
}
