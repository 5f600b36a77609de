/*
 * Detects that an activity stayed paused longer than the timeout the API supplies.
 * storeSuspendTime records the pause time through the API in onPause, and checkTimeout, on resume,
 * compares the elapsed seconds with a timeout fetched asynchronously. The static
 * isChangingActivity flag is shared by every manager and makes both calls do nothing while
 * activities are switching, so a move between screens is neither recorded nor treated as a return.
 * Results go back through the TimeoutActivity callbacks.
 */
package com.norsatix.exgate.lib.api.timeout;

import android.app.Activity;

import com.norsatix.exgate.lib.api.OpenGateAPI;
import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.log.Log;

import java.util.Date;

/**
 * onPause-onResume間のタイムアウトをチェックするManagerクラス。
 * <p>TimeoutActivityインタフェースを実装したActivityで使用される。
 *
 */
public class TimeoutManager {

	/**
	 * Activity遷移中か。
	 */
	public static boolean isChangingActivity;

	/**
	 * タイムアウトが発生したか。
	 */
	public boolean isTimeoutOccured = false;

	private TimeoutActivity activity;
	
	protected OpenGateAPI api;
	
	public TimeoutManager(TimeoutActivity activity, OpenGateAPI api) {
		this.activity = activity;
		this.api = api;
	}
	
	/**
	 * タイムアウト判定に必要な情報はAPIから取得する。
	 * <p>タイムアウトの判定は以下の方法で行う。
	 * <table border="1">
	 * <tr><td>設定値無→タイムアウト判定無<td>1以上→タイムアウト判定有</table>
	 */
	public void checkTimeout() {
		if (!activity.shouldCheckTimeout()) {
			Log.d("EXGATE_LIB", "This activity shouldn't check timeout.");
			return;
		}

		if (isChangingActivity) {
			Log.d("EXGATE_LIB", "onResume() was called during changing activity. Skip check timeout.");
			return;
		}

		final Long lastSuspendTime;
		if (api.getLastSuspendTime() != null) {
			lastSuspendTime = api.getLastSuspendTime().getTime();
		} else {
			lastSuspendTime = null;
		}
		if (lastSuspendTime != null) {
			// Elapsed whole seconds, truncated: suspended at 1,000,000 ms and resumed at 1,125,900
			// ms gives 125.
			final long gap = (new Date().getTime() - lastSuspendTime) / 1000;
			api.getTimeoutSecond(new AsyncCallback<Long>() {

				public void onResult(Long result) {
					// A timeout of zero or below turns the check off; with a timeout of 120 and a
					// gap of 125 it fires, but only when a login password is stored.
					if (result > 0 && result <= gap) {
						String password = api.getLoginPassword();
						if (!StringUtils.isEmpty(password)) {
							isTimeoutOccured = true;
							activity.onTimeout();
						}
					}
				}

				public void onException(Exception e) {
					activity.onExceptionWhenCheckTimeout(e);
				}
			});
		}
	}
	
	/**
	 * onPause()時に呼び出す処理。
	 */
	public void storeSuspendTime() {
        if (isChangingActivity) {
            Log.d("EXGATE_LIB", "onPause() was called during changing activity. Skip store suspend time.");
            return;
        }

		Date suspendDate = new Date();
		api.setLastSuspendTime(suspendDate);
	}
	
	/**
	 * The cast throws ClassCastException unless the TimeoutActivity given to the constructor is
	 * also an Activity.
	 */
	protected Activity getTimeoutActivityAsActivity() {
		return (Activity) activity;
	}
}
