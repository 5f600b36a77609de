/*
 * Robolectric tests of the Firebase messaging service. Incoming messages must become separate
 * notifications whose tap intents carry each message's URL through MainActivity and LoginActivity
 * to a view intent. A new push token must reach the server, both while the app's shared API exists
 * and after it is removed.
 */
package jp.co.solsalix.opengate.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.norsatix.exgate.lib.api.context.ExgateContext;
import com.norsatix.exgate.lib.api.settings.AgreeToUsePhoneNumber;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.solsalix.opengate.AppRule;
import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.ServerRule;
import jp.co.solsalix.opengate.ui.activity.LoginActivity;
import jp.co.solsalix.opengate.ui.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class OGMessagingServiceTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule stub = new ServerRule();

    @Test
    public void messagesShowNotificationsThatOpenTheirOwnUrls() {
        // Setup runs first so the app is configured before any message arrives.
        stub.setUp("taro", "taro-pass", false);
        OGMessagingService service = Robolectric.buildService(OGMessagingService.class).create().get();
        receive(service, "承認依頼", "https://expenses.example/approve/42");
        receive(service, "お知らせ", "https://portal.example/news/7");

        NotificationManager manager = (NotificationManager) AppRule.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications and not one: the second message does not replace the first.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        Notification approval = shown(manager, "承認依頼");
        assertEquals("本文 承認依頼", approval.extras.getString(Notification.EXTRA_TEXT));
        // The channel is the default one named in the app's string resources.
        assertEquals(AppRule.context().getString(com.norsatix.exgate.R.string.default_notification_channel_id), approval.getChannelId());

        // following each: the app starts, passes its url to the login screen, which opens it
        ExgateContext.Instance.getOrCreate(AppRule.context()).setAgreeToUsePhoneNumber(new AgreeToUsePhoneNumber(true, AppRule.context()));
        // Granting these permissions keeps a permission request from being the next started screen
        // in follow().
        shadowOf((Application) AppRule.context()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("https://expenses.example/approve/42", follow(approval));
        // The second notification must open its own URL, so each tap intent keeps its own data.
        assertEquals("https://portal.example/news/7", follow(shown(manager, "お知らせ")));
    }

    private static void receive(OGMessagingService service, String title, String url) {
        // The message is built the way FCM delivers one with a notification part (the gcm.n keys)
        // plus the data fields url and contentsId. The body is the title with a prefix and a space
        // in front.
        service.onMessageReceived(new RemoteMessage.Builder("exgate@gcm.googleapis.com")
                .addData("gcm.n.e", "1")
                .addData("gcm.n.title", title)
                .addData("gcm.n.body", "本文 " + title)
                .addData("contentsId", "2")
                .addData("url", url)
                .build());
    }

    private static Notification shown(NotificationManager manager, String title) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Notifications are matched by title, so each title in a test must be distinct.
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    /** Taps the notification and returns the URL that the login screen opens. */
    private static String follow(Notification notification) {
        // The saved intent is the one the notification's PendingIntent would start when tapped.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, where it starts the login
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The login screen opens the URL with ACTION_VIEW, and its data string is the URL.
        Intent view = shadowOf(loginScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void newTokenReachesTheServer() {
        stub.logIn("taro", "taro-pass");
        OGMessagingService service = Robolectric.buildService(OGMessagingService.class).create().get();
        service.onNewToken("fcm-token-2");
        // The server records registered terminals; the wait lasts until the first one holds the
        // new token.
        AppRule.await(() -> "fcm-token-2".equals(stub.server.terminals.get(0).get("notificationToken")));
        // Still one terminal: the token updates the existing record instead of registering
        // another.
        assertEquals(1, stub.server.terminals.size());

        // without the app's shared API (the app not running), a new one sends it
        ((OpenGateApplication) AppRule.context()).getObject("og.api", true);
        service.onNewToken("fcm-token-3");
        // The same first terminal record must end up holding the newer token.
        AppRule.await(() -> "fcm-token-3".equals(stub.server.terminals.get(0).get("notificationToken")));
    }
}
