/*
 * Wraps two framework calls that exist only from API level 26 on. Callers must check the SDK level
 * first, because both methods call the framework directly with no check of their own.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import jp.co.solsalix.opengate.ui.activity.WebViewActivity;

public final class WebViewApiHelper {
    // API level 26 以降でのみ利用できるAPIの呼び出し
    public static NotificationChannel createChannel(String channelId, CharSequence name, final int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    // フラグ付きの registerReceiver は API level 26 以降でのみ利用できる
    public static Intent registerReceiver(final WebViewActivity activity, final BroadcastReceiver webViewBroadcastReceiver, final IntentFilter intentFilter, int flag) {
        return activity.registerReceiver(webViewBroadcastReceiver, intentFilter, flag);
    }
}
