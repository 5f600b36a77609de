package com.norsatix.exgate.lib.api.timeout;

/**
 * Implementers must also be Activities, because TimeoutManager casts this to Activity.
 */
public interface TimeoutActivity {
	/**
	 * @see TimeoutManager#checkTimeout()
	 * @return onPause-onResume間のタイムアウトをチェックするか。
	 */
	public boolean shouldCheckTimeout();
	
	/**
	 * @see TimeoutManager#checkTimeout()
	 */
	public void onTimeout();
	
	/**
	 * @see TimeoutManager#checkTimeout()
	 */
	public void onExceptionWhenCheckTimeout(Exception e);
}
