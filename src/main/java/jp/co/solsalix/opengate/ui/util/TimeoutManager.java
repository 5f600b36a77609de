/*
 * Adds a timeout action to the library TimeoutManager. It stores the timeout message in the
 * application under "og.msg", then, on the handler's thread, logs out with the reason "TIMEOUT"
 * and moves to LoginActivity.
 */
package jp.co.solsalix.opengate.ui.util;

import android.os.Handler;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.OpenGateAPI;
import com.norsatix.exgate.lib.api.timeout.TimeoutActivity;

import jp.co.solsalix.opengate.ui.activity.LoginActivity;

/**
 * タイムアウトチェッククラス.
 */
public class TimeoutManager extends com.norsatix.exgate.lib.api.timeout.TimeoutManager {
    /** Handler. **/
    private Handler handler;

    /**
     * コンストラクタ.
     *
     * @param activity TimeoutActivity
     * @param api OpenGateAPI
     */
    public TimeoutManager(TimeoutActivity activity, OpenGateAPI api) {
        super(activity, api);
        // A Handler created without an explicit Looper binds to the current thread's Looper, so
        // this constructor must run on a thread that has one, such as the UI thread.
        handler = new Handler();
    }

    public void defaultOnTimeout() {
        // The message is stored before the work is posted, so it is already in place when the
        // login screen is opened.
        UIUtils.storeObject(
                getTimeoutActivityAsActivity(),
                "og.msg",
                getTimeoutActivityAsActivity().getString(R.string.msgTimeout));
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The logout call comes before the screen change.
                api.logout("TIMEOUT");
                // doPaging adds FLAG_ACTIVITY_CLEAR_TOP for LoginActivity.
                UIUtils.doPaging(getTimeoutActivityAsActivity(), LoginActivity.class);
            }
        });
    }
}
