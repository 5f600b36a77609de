/*
 * Static helpers for screens. They build the javascript: URL from a menu's redirect script, read
 * the app version and an optional web view library version, turn off all-caps on buttons, store
 * and fetch objects on the OpenGateApplication, and start activities with extras. doPaging sets
 * TimeoutManager.isChangingActivity before each screen change. A failure while building or
 * starting the intent is logged and shown as an alert rather than thrown.
 */
package jp.co.solsalix.opengate.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.widget.Button;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.log.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.api.OpenGateAPI;
import jp.co.solsalix.opengate.ui.activity.LoginActivity;

/**
 * UIに関するユーティリティクラス.
 */
public class UIUtils {
    /** MyWebViewバージョン用クラス名. **/
    private static final String MY_WEBVIEW_VERSION_CLASS_NAME = "com.norsatix.mywebview.Version";

    /**
     * JavascriptをWebViewに渡す際に使用するURLを作成する.
     *
     * @param menu メニューDTO
     * @param api OpenGateAPI
     * @return リダイレクト先URL
     */
    public static String createJsUrl(final MenuDto menu, OpenGateAPI api) {
        // The body is wrapped as a javascript: URL, so a body of "location.href='x'" becomes
        // "javascript: location.href='x';".
        return String.format("javascript: %s;", createJsBody(menu, api));
    }

    /**
     * javascript本体を作成する.
     *
     * @param menu メニューDTO
     * @param api OpenGateAPI
     * @return JavaScript
     */
    public static String createJsBody(final MenuDto menu, OpenGateAPI api) {
        // The menu's redirectHtml template has its parameters filled in by the API, using values
        // from the same menu.
        return api.replaceParams(menu.redirectHtml, menu, false);
    }

    /**
     * 現在のアプリバージョンを取得する.
     *
     * @param context コンテキスト
     * @return アプリケーションバージョン
     */
    public static String getVersionNo(Context context) {
        // The app's own package name is looked up, so NameNotFoundException is not expected; if it
        // occurs, it is rethrown unchecked.
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;

        try {
            String packageName = context.getApplicationContext().getPackageName();
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch(PackageManager.NameNotFoundException ex) {
            throw new RuntimeException(ex);
        }

        return packageInfo.versionName;
    }

    /**
     * WebViewバージョンを取得する.
     *
     * @return WebViewバージョン
     */
    @SuppressWarnings({
        "PMD.LawOfDemeter",
        "PMD.AvoidCatchingGenericException",
        "PMD.GuardLogStatement"
    })
    public static String getWebViewVersion() {
        // The class is looked up by name, so the app works without the web view library and gets
        // null in that case.
        Class<?> myWebViewVersion = getWebViewVersionClass();
        if(myWebViewVersion == null) {
            return null;
        }

        String version;
        // For a static field, Field.get ignores its argument. A missing field, or a value that is
        // not a String, ends in the catch below.
        try {
            // クラスは動的にロードし、VERSIONフィールドをリフレクションで読む.
            version = (String) myWebViewVersion.getDeclaredField("VERSION").get(myWebViewVersion);
        } catch(Exception ex) {
            // Any reflection failure is logged as a warning and reported as a null version.
            Log.w("EXGATE_LIB", ex);
            return null;
        }

        return version;
    }

    /**
     * MyWebViewバージョン取得用クラスを取得する.
     *
     * @return クラス
     */
    private static Class<?> getWebViewVersionClass() {
        try {
            // Returns null if the class is not on the classpath.
            return Class.forName(MY_WEBVIEW_VERSION_CLASS_NAME);
        } catch(ClassNotFoundException ex) {
            Log.i("EXGATE_LIB", "Class: com.norsatix.mywebview.Version does not exist.");
            return null;
        }
    }

    /**
     * All-Capsを無効化する.
     *
     * @param button 設定対象ボタン
     */
    public static void setAllCapsOffToButton(Button button) {
        // The public entry point delegates to the private helper.
        setAllCapsOffToButton_(button);
    }

    /**
     * All-Capsを無効化する.
     *
     * @param button 設定対象ボタン
     */
    private static void setAllCapsOffToButton_(Button button) {
        button.setAllCaps(false);
    }

    /**
     * OpenGateApplicationからオブジェクトを取得する.
     *
     * @param activity
     *            アクティビティ
     * @param key
     *            キー
     * @return オブジェクト
     */
    public static Object getStoreObject(Activity activity, String key) {
        // The cast requires the app's Application class to be OpenGateApplication; otherwise it
        // throws ClassCastException.
        OpenGateApplication application = (OpenGateApplication) activity.getApplication();
        return application.getObject(key);
    }

    /**
     * OpenGateApplicationにオブジェクトを格納する.
     *
     * @param activity
     *            アクティビティ
     * @param key
     *            キー
     * @param obj
     *            オブジェクト
     */
    public static void storeObject(Activity activity, String key, Object obj) {
        // Values stored here are read back with getStoreObject using the same key. For example,
        // TimeoutManager stores the timeout message under "og.msg".
        OpenGateApplication application = (OpenGateApplication) activity.getApplication();
        application.setObject(key, obj);
    }

    /**
     * 画面遷移する. LoginActivityへの遷移ではFLAG_ACTIVITY_CLEAR_TOPにより下位の全てのActivityが消える.
     *
     * @param fromActivity
     *            遷移元アクティビティ
     * @param toActivityClass
     *            遷移先アクティビティ
     */
    public static void doPaging(Activity fromActivity, Class<?> toActivityClass) {
        // Delegates with an empty map, so the intent carries no extras.
        doPaging(fromActivity, toActivityClass, new HashMap<>());
    }

    /**
     * 画面遷移する.
     *
     * @param fromActivity
     *            遷移元アクティビティ
     * @param toActivityClass
     *            遷移先アクティビティ
     * @param params 遷移先に渡すパラメータ
     */
    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    public static void doPaging(Activity fromActivity, Class<?> toActivityClass, Map<String, ?> params) {
        try {
            // 別画面を開こうとするときはタイムアウトチェックの対象外とする。
            TimeoutManager.isChangingActivity = true;
            // The timeout flag set just before this line covers the whole transition.
            Intent intent = new Intent(fromActivity, toActivityClass);
            for(String key : params.keySet()) {
                Object value = params.get(key);
                // A value that is both Serializable and Parcelable is put twice, and the
                // Parcelable put replaces the first. A null value, or one that is neither, is
                // dropped.
                if(value instanceof Serializable) {
                    intent.putExtra(key, (Serializable) value);
                }
                if(value instanceof Parcelable) {
                    intent.putExtra(key, (Parcelable) value);
                }
            }
            // This is an identity comparison, so only LoginActivity gets CLEAR_TOP. setFlags
            // replaces any existing flags on the intent.
            if(toActivityClass == LoginActivity.class) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            fromActivity.startActivity(intent);
        } catch(Exception ex) {
            // Any exception is logged and the user sees the generic unknown-error alert; the
            // caller receives no exception.
            Log.e("EXGATE_LIB", ex.getMessage(), ex);
            AlertDialogKt.alert(
                fromActivity,
                fromActivity.getString(R.string.msgUnknownError),
                null
            );
        }
    }
}
