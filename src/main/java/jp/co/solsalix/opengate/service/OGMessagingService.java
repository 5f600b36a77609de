/*
 * Receives push messages and token changes from Firebase Cloud Messaging. onMessageReceived turns
 * each message's notification title and body, plus the optional data entries contentsId and url,
 * into a local Notification and shows it. onNewToken takes the client stored in the application
 * under "og.api", or builds one with OpenGateAPI.create when none is stored. It sets the new token
 * on that client and sends it to the server through updateTerminal, whose outcome is only logged.
 */
package jp.co.solsalix.opengate.service;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.log.Log;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.api.OpenGateAPI;
import jp.co.solsalix.opengate.notification.Notification;

public class OGMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d("EXGATE_LIB", "OGMessagingService#onMessageReceived({" +
                "messageId: " +message.getMessageId() +
                "})");

        String title = message.getNotification().getTitle();
        String body = message.getNotification().getBody();
        Integer contentsId = null;

        String contentsIdString = message.getData().get("contentsId");
        // A missing or blank contentsId stays null. A non-numeric value such as "12a" is logged
        // and also leaves null, so the notification is still shown.
        if (contentsIdString != null && !contentsIdString.trim().equals("")) {
            try {
                contentsId = Integer.parseInt(contentsIdString);
            } catch (NumberFormatException exception) {
                Log.d("EXGATE_LIB", "Failed to convert contents id in notification data. provided value: " + contentsIdString);
            }
        }

        String url = message.getData().get("url");

        Notification notification = new Notification(this, title, body, contentsId, url);
        notification.show();
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        Log.i("EXGATE_LIB", "OGMessagingService#onNewToken(" +token +")");

        // When no client is stored under this key, one is built here, used once and not stored.
        OpenGateAPI api = (OpenGateAPI) ((OpenGateApplication)getApplication()).getObject("og.api");
        if (api == null) {
            try {
                api = OpenGateAPI.create(this).openGateAPI;
            } catch (SecurityException exception) {
                //READ_PHONE_STATE 権限が無い場合、OpenGateAPI の生成でエラーとなる場合がある。
                //この場合は潔く諦める。
                Log.w("EXGATE_LIB", "Phone permission is not granted yet. Updating notification token on server canceled");
                return;
            }
        }

        api.setNotificationToken(token);
        Log.i("EXGATE_LIB", "Updating notification token on server: " +token);
        // The server update is asynchronous, so this method returns before it completes.
        api.updateTerminal(new AsyncCallback<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.i("EXGATE_LIB", "Notification token on server update successful: " +token);
            }

            @Override
            public void onException(Exception e) {
                Log.e("EXGATE_LIB", "Notification token on server update failure: " +token, e);
            }
        });
    }
}
