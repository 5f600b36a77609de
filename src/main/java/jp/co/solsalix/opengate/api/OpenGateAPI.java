/*
 * Extends the library API client with app-level construction and a pointer to the screen currently
 * in front. create() builds the client and retries once if the first construction throws
 * IOException, reporting that through CreationResult.cacheBroken. It then requests a push token
 * through NotificationToken and sets the app version. The token arrives later through the
 * callback, so the returned client may not have a token yet.
 */
package jp.co.solsalix.opengate.api;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.log.Log;

import java.io.IOException;

import jp.co.solsalix.opengate.notification.GoogleAPINotAvailableException;
import jp.co.solsalix.opengate.notification.NotificationToken;
import jp.co.solsalix.opengate.ui.activity.AbstractBaseActivity;
import jp.co.solsalix.opengate.ui.util.UIUtils;

public class OpenGateAPI extends com.norsatix.exgate.lib.api.OpenGateAPI {

    public OpenGateAPI(Context context) throws IOException {
        super(context);
    }

    public static CreationResult create(Context context) {
        OpenGateAPI api;
        boolean cacheBroken = false;
        try {
            api = new OpenGateAPI(context);
        } catch (IOException e) {
            Log.e("EXGATE_LIB", e.getMessage(), e);
            cacheBroken = true;
            // A second construction is tried after the first IOException. If it also fails, the
            // error is rethrown unchecked, so create() never returns without a client.
            try {
                api = new OpenGateAPI(context);
            } catch (IOException ioException) {
                throw new RuntimeException(ioException);
            }
        }
        // This effectively final copy lets the anonymous callback capture the client.
        OpenGateAPI finalApi = api;
        NotificationToken notificationToken = new NotificationToken(context);
        notificationToken.get(new AsyncCallback<String>() {
            @Override
            public void onResult(String s) {
                finalApi.setNotificationToken(s);
                Log.i("EXGATE_LIB", "Notification token generated: " + s);
            }

            @Override
            public void onException(Exception e) {
                Log.w("EXGATE_LIB", "Getting notification token failure", e);

                // Only an Activity can host the Play services resolution prompt, so a plain
                // Context skips it.
                if (e instanceof GoogleAPINotAvailableException && context instanceof Activity) {
                    GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable((Activity) context);
                }
            }
        });

        api.setClientVersion(UIUtils.getVersionNo(context));
        return new CreationResult(api, cacheBroken);
    }

    /**
     * AbstractBaseActivity sets this in onCreate and again in onStart, so it follows the most
     * recently started screen.
     */
    private AbstractBaseActivity currentActivity;

    public AbstractBaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(AbstractBaseActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public static class CreationResult {
        public OpenGateAPI openGateAPI;
        public boolean cacheBroken;

        public CreationResult(OpenGateAPI openGateAPI, boolean cacheBroken) {
            this.openGateAPI = openGateAPI;
            this.cacheBroken = cacheBroken;
        }
    }
}
