/*
 * Robolectric tests of the menu screen against the stub server's five-entry menu. The tests check
 * how each entry's row opens: a web view with a MenuDto stored under "og.menu.dto", a view intent,
 * or another app's main activity. They also cover the notifications button and its count, the
 * server message shown once after login, the legacy theme's menu, and logout through the button,
 * the options menu, the back key and the inactivity timeout. The stub records logouts with their
 * type and login name, which are checked asynchronously.
 */
package jp.co.solsalix.opengate.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.keys.OGThemes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import jp.co.solsalix.opengate.AppRule;
import jp.co.solsalix.opengate.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule stub = new ServerRule();

    @Test
    public void menuShowsOneRowPerEntryAndLogsOut() {
        stub.logIn("taro", "taro-pass");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        ViewGroup rows = menu.findViewById(R.id.Menu_vMenu);
        // One row per menu entry: each row has a button with the entry title and a text view with
        // its comment.
        assertEquals(5, rows.getChildCount());
        assertEquals("ポータル", ((Button) rows.getChildAt(0).findViewById(R.id.Web_bMenu)).getText().toString());
        assertEquals("社内ポータル", ((TextView) rows.getChildAt(0).findViewById(R.id.Menu_tComment)).getText().toString());

        // Logging out must start the login screen and post a LOGOUT record naming the user. The
        // record arrives later, hence the await before reading it.
        menu.findViewById(R.id.Menu_bottom_logout).performClick();
        assertEquals(LoginActivity.class.getName(), AppRule.awaitStarted(menu).getComponent().getClassName());
        AppRule.await(() -> !stub.server.logouts.isEmpty());
        assertEquals("LOGOUT", stub.server.logouts.get(0).get("logoutType"));
        assertEquals("taro", stub.server.logouts.get(0).get("loginName"));
    }

    @Test
    public void entriesOpenByTheirApplicationType() {
        stub.logIn("taro", "taro-pass");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ViewGroup rows = menu.findViewById(R.id.Menu_vMenu);

        Intent web = tap(menu, rows, 0);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // Web entries store the opened entry's MenuDto under "og.menu.dto". The first entry's DTO
        // must carry content id 1 and the user's own login name and password.
        MenuDto opened = (MenuDto) menu.getStoreObject("og.menu.dto");
        assertEquals(1, opened.idContents);
        assertEquals("taro", opened.loginName);
        assertEquals("taro-pass", opened.loginPassword);

        assertEquals(WebViewActivity.class.getName(), tap(menu, rows, 1).getComponent().getClassName());
        // The second entry carries its own login name, so the stored DTO's name differs from the
        // logged-in user's.
        assertEquals("expenses-user", ((MenuDto) menu.getStoreObject("og.menu.dto")).loginName);

        Intent view = tap(menu, rows, 2);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The third entry opens as a plain view intent whose URL ends with the terminal id of the
        // API.
        assertEquals("https://manual.example/viewer?terminal=" + stub.api().getTerminalId(), view.getDataString());

        Intent app = tap(menu, rows, 3);
        assertEquals(Intent.ACTION_MAIN, app.getAction());
        // The fourth entry launches another app's main activity by package and class name.
        assertEquals("com.example.phonebook", app.getComponent().getPackageName());
        assertEquals("com.example.phonebook.MainActivity", app.getComponent().getClassName());

        assertEquals(WebViewActivity.class.getName(), tap(menu, rows, 4).getComponent().getClassName());
        // The fifth entry is of application type 7 and, like the notifications button, opens in
        // the web view.
        assertEquals(7, ((MenuDto) menu.getStoreObject("og.menu.dto")).applicationType);
    }

    @Test
    public void notificationsButtonShowsTheNewCountAndOpensTheNotifications() {
        stub.logIn("taro", "taro-pass");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The button becomes visible only once the notification count has been loaded, and the
        // stub's count is 1.
        AppRule.await(() -> menu.findViewById(R.id.Menu_bNotifications).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) menu.findViewById(R.id.Menu_tNotifications)).getText().toString());

        menu.findViewById(R.id.Menu_bNotifications).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        MenuDto notifications = (MenuDto) menu.getStoreObject("og.menu.dto");
        assertEquals(7, notifications.applicationType);
        // Notifications open as a type-7 web entry whose site URL is the server's /notification/
        // path, with loginName as the first query parameter.
        assertTrue(notifications.siteUrl.startsWith(stub.url + "/notification/?loginName=taro&"));
    }

    @Test
    public void serverMessageShowsOnceAndLegacyMenuLogsOut() {
        ((Map<String, Object>) ((Map<String, Object>) stub.tenant().get("users")).get("taro")).put("message", "パスワードの有効期限が近づいています。");
        // The message is put on the stub user before setUp, and the real login screen is then used
        // so the message comes back with the login response.
        stub.setUp("taro", "taro-pass", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.Login_tLoginPassword)).setText("taro-pass");
        login.findViewById(R.id.Login_bLogin).performClick();
        AppRule.awaitStarted(login);
        // The first menu screen after login must show the message. After ShadowAlertDialog.reset,
        // a second screen must show no alert, so the message appears only once per login.
        Robolectric.buildActivity(MenuActivity.class).setup();
        assertEquals("パスワードの有効期限が近づいています。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MenuActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The legacy theme still builds five rows but puts logout in the options menu.
        stub.api().setTheme(OGThemes.LEGACY);
        MenuActivity legacy = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(5, ((ViewGroup) legacy.findViewById(R.id.Menu_vMenu)).getChildCount());
        legacy.onOptionsItemSelected(new RoboMenuItem(R.id.Menu_Menu_logout));
        assertEquals(LoginActivity.class.getName(), AppRule.awaitStarted(legacy).getComponent().getClassName());

        MenuActivity back = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The back key on a new menu screen must also log out. Two logouts are expected in total:
        // the legacy menu item's and this one.
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRule.await(() -> stub.server.logouts.size() == 2);
    }

    @Test
    public void comingBackAfterTheTimeoutLogsOut() throws InterruptedException {
        // A one-second timeout keeps the test short.
        stub.tenant().put("timeoutSecond", 1);
        stub.logIn("taro", "taro-pass");
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();

        // Stopping and resuming at once stays within the timeout, so no activity may be started.
        controller.pause().stop();
        controller.restart().start().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.pause().stop();
        Thread.sleep(1100); // the timeout counts wall-clock seconds
        controller.restart().start().resume();
        // After more than a second in the background, resuming must start the login screen and
        // record a TIMEOUT logout.
        Intent login = AppRule.awaitStarted(controller.get());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        AppRule.await(() -> !stub.server.logouts.isEmpty());
        assertEquals("TIMEOUT", stub.server.logouts.get(0).get("logoutType"));
        // The login screen built from that intent must show the msgTimeout toast.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals(controller.get().getString(R.string.msgTimeout), ShadowToast.getTextOfLatestToast());
    }

    private static Intent tap(MenuActivity menu, ViewGroup rows, int index) {
        // Taps the row's button and returns whatever activity intent that tap started, or null if
        // none was started.
        rows.getChildAt(index).findViewById(R.id.Web_bMenu).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }
}
