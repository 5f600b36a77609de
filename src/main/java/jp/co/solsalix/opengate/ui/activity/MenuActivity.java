/*
 * Builds the post-login menu screen from the API's cached menu list and handles taps on it. Each
 * row's button is tagged with its MenuDto, and onClick reads the tag back and passes it to
 * clickMenu. clickMenu stores the DTO under "og.menu.dto" and, by applicationType, either pages to
 * WebViewActivity or launches an external intent. Notification counts are fetched on every onStart
 * and shown either in the options menu or in an in-layout button, depending on isLegacyDesign.
 * showMenuOnLocalProxyStopped holds a menu back until a proxy-stop broadcast arrives, then replays
 * it through clickMenu.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.keys.OGConst;
import com.norsatix.exgate.lib.api.keys.OGJsonKeys;
import com.norsatix.exgate.lib.api.keys.OGThemes;
import com.norsatix.exgate.lib.proxy.configurator.WebViewProxyConfiguratorFactory;
import com.norsatix.log.Log;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import jp.co.solsalix.opengate.ui.util.ProgressKt;
import jp.co.solsalix.opengate.ui.util.UIUtils;

public class MenuActivity extends AbstractBaseActivity implements View.OnClickListener {
    
    /**
     * Total notification count from the last fetch; zero hides the notification entry in both
     * designs.
     */
    private int                          notificationCount        = 0;
    /**
     * Count shown in the badge; zero makes the badge invisible while the entry itself may still
     * show.
     */
    private int                          notificationCountNew     = 0;

    private LinearLayout                 menuLayout;

    /**
     * Menu to open once the proxy-stop broadcast arrives; cleared right after it is replayed.
     */
    private MenuDto                      menuShownOnLocalProxyStopped = null;
    /**
     * Non-null exactly while a proxy-stop receiver is registered, so re-registration and onDestroy
     * can unregister it.
     */
    private BroadcastReceiver            broadcastReceiver            = null;
    
    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // new screen design
        setupTheme();
        // setupView must come before the design steps and setupScrollInfo, since it sets the
        // content view and assigns menuLayout, which they look up or use.
        setupView();
        setupActionBarDesign(R.id.Menu_toolbar);
        
        // These steps run only when isLegacyDesign is false.
        if (!isLegacyDesign) {
            setupActionBorderDesign(R.id.Menu_ActionBar_Line, true);
            setupSideBarDesign(R.id.Menu_LineLeft, R.id.Menu_LineRight);
            setupScreenTitleDesign(R.id.Menu_lScreenTitle);
            setChangeColor();
            setupScrollInfo();
        }

        showStoredMessage();
        // Runs last; a null menu cache here logs the user out instead of building rows.
        setupMenuButtons();
    }

    private void setupScrollInfo() {
        // The listener fires on every layout pass and is never removed, so it re-evaluates after
        // rows are added. When the menu's height equals the scroll view's height, the content fits
        // and the scroll hint is hidden; otherwise it is shown.
        this.menuLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (menuLayout.getHeight() == findViewById(R.id.Menu_MenuScroll).getHeight()) {
                    findViewById(R.id.Menu_scrollInfo).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.Menu_scrollInfo).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * ダイアログに残しておいたメッセージを表示します。<br/>
     */
    private void showStoredMessage() {
        // Only a non-null stored string produces an alert; with nothing stored under "og.msg",
        // nothing is shown.
        String message = (String) getStoreObject("og.msg", true);
        if (message != null) {
            alert(message, null);
        }
    }

    /**
     * Menuのレイアウトをセットします。<br/>
     */
    private void setupView() {
        // The null check on the bottom logout button lets this work with a layout that has no
        // Menu_bottom_logout.
        setContentView(isLegacyDesign ? R.layout.menu_old : R.layout.menu);
        this.menuLayout = findViewById(R.id.Menu_vMenu);
        Button bottomLogoutButton = findViewById(R.id.Menu_bottom_logout);
        if (bottomLogoutButton != null) {
            bottomLogoutButton.setOnClickListener(this);
             UIUtils.setAllCapsOffToButton(bottomLogoutButton);
        }
    }

    /**
     * メニューを表示します。<br/>
     */
    private void setupMenuButtons() {
        // The row helpers each handle two row shapes: the inflated row is itself a Button, or it
        // is a container holding a Web_bMenu button. An empty list adds no rows and does not log
        // out; only null does.
        List<MenuDto> menuList = api.getMenuCache();
        if (menuList != null) {
            for (MenuDto menu : menuList) {
                View menuRow = createNewMenuRow();
                
                setTag(menuRow, menu);
                setBackground(menuRow);
                setOnClickListener(menuRow);
                setText(menuRow, menu.title);
                setComment(menuRow, menu.comment);
                setAllCapsOff(menuRow);
                
                // Each row gets its own freshly built LayoutParams.
                this.menuLayout.addView(menuRow, createMenuButtonLayoutParams());
            }
        } else {
        	// this is unexpected error!
            Log.d("EXGATE_LIB", getClass().getSimpleName() + "/IOpenGate#getMenu() returned null! doLogout.");
            clickLogout();
        }
    }
    
    /**
     * The tag is how onClick later recovers the MenuDto; a container row without Web_bMenu gets no
     * tag.
     */
    private void setTag(View menuRow, MenuDto menu) {
        // legacyだとthis自体がButtonになるためreturn
        if (menuRow instanceof Button) {
            ((Button) menuRow).setTag(menu);
            return;
        }
        
        Button menuButton = menuRow.findViewById(R.id.Web_bMenu);
        if (menuButton != null) {
            menuButton.setTag(menu);
        }
    }

    /**
     * Only container rows carry a comment view; button-shaped rows are skipped.
     */
    private void setComment(View menuRow, String menuComment) {
        if (menuRow instanceof Button) {
            return;
        }
        TextView commentView = menuRow.findViewById(R.id.Menu_tComment);
        if (commentView != null) {
            commentView.setText(menuComment);
            if (!isLegacyDesign) {
                if (api.getTheme() == OGThemes.BLACK) {
                	commentView.setTextColor(getResources().getColor(R.color.secondaryTextViewColor_black));
                } else {
                	commentView.setTextColor(getResources().getColor(R.color.secondaryTextViewColor_white));
                }
            }
        }
    }

    /**
     * Legacy rows keep their layout's background; otherwise the button's background follows the
     * theme, with BLACK using the black shape and any other theme the white one.
     */
    private void setBackground(View menuRow) {
    	if (isLegacyDesign) {
    		return;
    	}

    	OGThemes theme = api.getTheme();
    	Button menuButton = menuRow instanceof Button ? (Button) menuRow :
    			(Button) menuRow.findViewById(R.id.Web_bMenu);
    	if (theme == OGThemes.BLACK) {
    		menuButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corners_menu_button_black));
    	} else {
    		menuButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corners_menu_button_white));
    	}
    }
    
    private void setOnClickListener(View menuRow) {
        // legacyだとthis自体がButtonになるためreturn
        if (menuRow instanceof Button) {
            ((Button) menuRow).setOnClickListener(this);
            return;
        }
        
        Button menuButton = menuRow.findViewById(R.id.Web_bMenu);
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }
    }

    private void setAllCapsOff(View menuRow) {
    	if (menuRow instanceof Button) {
    		UIUtils.setAllCapsOffToButton((Button) menuRow);
    		return;
    	}

    	Button menuButton = menuRow.findViewById(R.id.Web_bMenu);
    	if (menuButton != null) {
    		UIUtils.setAllCapsOffToButton(menuButton);
    	}
	}

    private void setText(View menuRow, String text) {
        // legacyだとthis自体がButtonになるためreturn
        if (menuRow instanceof Button) {
            ((Button) menuRow).setText(text);
            return;
        }
        
        Button menuButton = menuRow.findViewById(R.id.Web_bMenu);
        if (menuButton != null) {
            menuButton.setText(text);
        }
    }

    /**
     * メニューの行を作成して返します。<br/>
     * @return メニューの各１行に相当するView
     */
    private View createNewMenuRow() {
        int id = isLegacyDesign ? R.layout.menu_row_old : R.layout.menu_row;
        // Inflated with no parent, so the row's root layout attributes are not applied; its size
        // and margins come from the LayoutParams passed to addView.
        return this.getLayoutInflater().inflate(id, null, false);
    }

    @Override
    public boolean shouldCheckTimeout() {
        return true;
    }
    
    /**
     * Menuに表示されるボタンのレイアウトを設定して返します。<br/>
     * 
     * @return カスタマイズされたMenuに表示されるボタンのレイアウト
     */
    private LinearLayout.LayoutParams createMenuButtonLayoutParams() {
        // Rows span the full width and take only the height their content needs.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        customizeLayoutParams(layoutParams);
        return layoutParams;
    }

    /**
     * ライブラリのデフォルトからカスタマイズしたMenuのレイアウトを設定します。<br/>
     * 
     * @param layoutParams ボタンのレイアウト
     */
    private void customizeLayoutParams(final LinearLayout.LayoutParams layoutParams) {
        // The top margin's dimen is resolved by name through getResourceId; getDimension returns
        // float pixels and the cast truncates, so 12.75 becomes 12.
        int dimensionId = getResourceId("menuButtonTopMargin", "dimen");
        layoutParams.topMargin = (int) getResources().getDimension(dimensionId);

        // The bottom margin is added only outside the legacy design.
        if (!isLegacyDesign) {
        	layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.menuButtonBottomMargin);
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {

        // WebViewのプロキシ設定をクリアします
        WebViewProxyConfiguratorFactory.INSTANCE.create(this).clear(null);

        // infomationボタンをセットアップ
        setupInfomationButton();

        super.onStart();
    }

    /**
     * Called from onStart, so the counts are refreshed each time the screen becomes visible.
     */
    private void setupInfomationButton() {
        this.api.getNotificationData(new AsyncCallback<Map<String, ?>>() {
            @Override
            public void onResult(final Map<String, ?> result) {
                // Posted to handler so the count fields and views are updated there rather than on
                // the callback's thread.
                handler.post(new Runnable() {
                    public void run() {
                        // Both counts arrive as BigDecimal and intValue drops any fraction, so 3.7
                        // becomes 3.
                        int      count    = ((BigDecimal)result.get(OGJsonKeys.JSON_KEY_NOTIFICATION_COUNT)).intValue();
                        int      newCount = ((BigDecimal)result.get(OGJsonKeys.JSON_KEY_NOTIFICATION_COUNT_NEW)).intValue();
                        updateNotificationCount(count, newCount);
                    }
                });
            }
            @Override
            public void onException(final Exception e) {
                Log.e("EXGATE_LIB", e.getMessage(), e);
                // On failure both counts become 0, which hides the notification entry. This too
                // may arrive off the UI thread.
                handler.post(() -> updateNotificationCount(0, 0));
            }
          });
    }

    /**
     * Legacy mode invalidates the options menu so that onCreateOptionsMenu rebuilds it from these
     * fields; otherwise the in-layout button is updated directly.
     */
    private void updateNotificationCount(int count, int newCount) {
        this.notificationCount = count;
        this.notificationCountNew = newCount;

        if (isLegacyDesign) {
        	supportInvalidateOptionsMenu();

        } else {
        	setupNotificationButton();
        }
	}

    @Override
    public void onClick(final View view) {
        // The bottom logout button is matched by id. Every other click is treated as a menu button
        // whose tag is a MenuDto, and a failed cast or any exception from clickMenu is logged and
        // swallowed.
        if (view.getId() == R.id.Menu_bottom_logout) {
            clickLogout();
        } else {
            // ボタンをタップした場合のイベントを定義します
            try {
                MenuDto menu = (MenuDto)view.getTag();
                clickMenu(menu);
            } catch (Exception e) {
                Log.e("EXGATE_LIB", e.getMessage(), e);
            }
        }
    }

    /**
     * ログアウトします。
     */
    private void clickLogout() {
        Log.d("EXGATE_LIB", getClass().getSimpleName() + "/clickLogout");
        logout("LOGOUT");
    }


    /**
     * メニュータップ時のアクションを定義します。<br/>
     * API.menu['applicationType']の値によって動作を変更します。<br/>
     * 
     * @param menu
     *            タップされたメニューデータ
     */
    private void clickMenu(final MenuDto menu) {
        Log.d("EXGATE_LIB", getClass().getSimpleName() + "/clickMenu");

        // The content setting and the stored DTO are set before any branch, so even an
        // applicationType no case matches still updates both.
        this.api.setContentSetting(menu);

        // メニューの情報を保存します。
        super.storeObject("og.menu.dto", menu);

        // No default case: an unmatched applicationType opens nothing.
        switch (menu.applicationType) {
        case OGConst.APP_TYPE_WEB_DIRECT:
            // ログイン名が未設定の場合はサイトのログイン情報を設定します
            if (menu.loginName == null) {
                // Only a null loginName triggers this, and then the password is replaced too, even
                // if one was already set.
                menu.loginName = api.getLoginName();
                menu.loginPassword = api.getLoginPassword();
            }
            
            doPaging(WebViewActivity.class);
            break;
            
        case OGConst.APP_TYPE_WEB_REDIRECT:
        case OGConst.APP_TYPE_BASIC_AUTH:
            doPaging(WebViewActivity.class);
            break;
            
        case OGConst.APP_TYPE_NATIVE:
            // The site URL is passed through api.replaceParams and opened with ACTION_VIEW, so the
            // system chooses the handling app.
            String url = api.replaceParams(menu.siteUrl, menu);
            Log.d("EXGATE_LIB", url);
            Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(downloadIntent);
            break;
            
        case OGConst.APP_TYPE_NATIVE_USING_CLASS_NAME:
        	Intent intent = new Intent(Intent.ACTION_MAIN);
        	// siteUrl holds "package:class", so "a.b:a.b.Main" yields package "a.b" and class
        	// "a.b.Main".
        	intent.setClassName(createPackageName(menu.siteUrl), createClassName(menu.siteUrl));
        	startActivity(intent);
        	break;
            
        case OGConst.APP_TYPE_JS_AUTH:
            doPaging(WebViewActivity.class);
            break;
        }

    }

    /**
     * SiteUrlにクラス名が指定された場合に、インテントで使用するパッケージ名を生成します。<br/>
     * 
     * @param siteUrl SiteUrlに設定されているクラス名
     * @return インテントで使用するパッケージ名
     */
    private String createPackageName(final String siteUrl) {
    	// Splits on ':' and takes the first part. A null URL gives "", and so does ":" (split
    	// drops trailing empty strings and returns no parts). "abc" gives "abc".
    	if (siteUrl == null) {
    		return "";
    	}
    	String[] parts = siteUrl.split(":");
    	if (parts.length < 1) {
    		return "";
    	}
    	return parts[0];
    }
    
    /**
     * SiteUrlにクラス名が指定された場合に、インテントで使用するクラス名を生成します。<br/>
     * 
     * @param siteUrl SiteUrlに設定されているクラス名
     * @return インテントで使用するクラス名
     */
    private String createClassName(final String siteUrl) {
    	// Takes the second part after splitting on ':'. "abc" gives "" because there is one part,
    	// and "a:b:c" gives "b", with extra parts ignored.
    	if (siteUrl == null) {
    		return "";
    	}
    	String[] parts = siteUrl.split(":");
    	if (parts.length < 2) {
    		return "";
    	}
    	return parts[1];
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Outside the legacy design no options menu is inflated; logout and notifications use the
        // bottom button and Menu_bNotifications instead.
        if (!isLegacyDesign) {
            return true;
        }
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_menu, menu);
        setupNotificationMenu(menu);
        return true;
    }

    private void setupNotificationMenu(Menu menu) {
        // The item is removed rather than hidden. The menu is re-inflated on each invalidation, so
        // the item returns once the count becomes non-zero.
        if (this.notificationCount == 0) {
            menu.removeItem(R.id.Menu_Menu_notification);
            return;
        }

        MenuItem notificationMenuItem = menu.findItem(R.id.Menu_Menu_notification);

        notificationMenuItem.setVisible(true);
        ViewGroup actionView = (ViewGroup) MenuItemCompat.getActionView(notificationMenuItem);

        // Builds a fresh DTO pointing at the notification URL with the JS_AUTH type and pages
        // directly, without going through clickMenu, so api.setContentSetting is not called.
        actionView.findViewById(R.id.Notification_Menu_Image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // 1.MENUインスタンス生成
                MenuDto menu = new MenuDto();
                // 2.SiteURL設定
                menu.siteUrl = api.getNotificationUrl();
                // 3.Applicationタイプ設定(WebView)
                menu.applicationType = OGConst.APP_TYPE_JS_AUTH;
                // 4.Menuオブジェクト設定
                storeObject("og.menu.dto", menu);
                // 5.画面遷移
                doPaging(WebViewActivity.class);
            }
        });

        TextView badgeTextView = actionView.findViewById(R.id.Notification_Menu_Badge);

        // With, say, 5 new items the badge reads "5"; with none it is made invisible.
        if (this.notificationCountNew == 0) {
            badgeTextView.setVisibility(View.INVISIBLE);

        } else {
            badgeTextView.setText(String.valueOf(this.notificationCountNew));
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // Only logout is handled here; other items return false.
        if (id == R.id.Menu_Menu_logout) {
            clickLogout();
            return true;
        }

        return false;
    }

    /**
     * Called after each count update, so the click listener is replaced on every call. The badge
     * is set visible first, then hidden again when there are no new items.
     */
    private void setupNotificationButton() {
        boolean isVisible = this.notificationCount != 0;

        Button notificationButton = findViewById(R.id.Menu_bNotifications);
        TextView badgeTextView = findViewById(R.id.Menu_tNotifications);
        if (isVisible) {
            notificationButton.setVisibility(View.VISIBLE);
            badgeTextView.setVisibility(View.VISIBLE);

            notificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // 1.MENUインスタンス生成
                    MenuDto menu = new MenuDto();
                    // 2.SiteURL設定
                    menu.siteUrl = api.getNotificationUrl();
                    // 3.Applicationタイプ設定(WebView)
                    menu.applicationType = OGConst.APP_TYPE_JS_AUTH;

                    storeObject("og.menu.dto", menu);
                    doPaging(WebViewActivity.class);
                }
            });

            if (this.notificationCountNew == 0) {
                badgeTextView.setVisibility(View.INVISIBLE);

            } else {
                badgeTextView.setText(String.valueOf(this.notificationCountNew));
            }

        } else {
            notificationButton.setVisibility(View.INVISIBLE);
            badgeTextView.setVisibility(View.INVISIBLE);
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // A back press logs out through the API and still passes the key to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            this.api.logout("LOGOUT");

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A second call before a broadcast arrives replaces both the pending menu and the receiver.
     */
    public void showMenuOnLocalProxyStopped(final MenuDto menuDto) {
        menuShownOnLocalProxyStopped = menuDto;
        ProgressKt.showProgressDialog(this);
        registerReceiverForLocalProxy();

    }

    private void registerReceiverForLocalProxy() {
        // Unregistering first keeps at most one receiver registered.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Both the stop and the stop-failure actions lead here, so the pending menu opens
                // in either case. The receiver then unregisters itself and the progress dialog is
                // closed.
                Log.d("EXGATE_LIB", "BroadcastReceiver#onReceive(): action -> " + intent.getAction());
                if (menuShownOnLocalProxyStopped != null) {
                    clickMenu(menuShownOnLocalProxyStopped);
                    menuShownOnLocalProxyStopped = null;
                }

                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;

                ProgressKt.closeProgressDialog(MenuActivity.this);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.solsalix.exgate.proxy.stop");
        filter.addAction("jp.co.solsalix.exgate.proxy.stop.failure");
        filter.addCategory("default");
        // From API level 26 the receiver is registered as not exported, so other apps cannot
        // deliver these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // A receiver still waiting is dropped here, and its pending menu is never opened.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onDestroy();
    }

    private void setChangeColor() {
    	int notificationColor;
    	Drawable backgroundNotification;
    	Drawable badgeShape;
    	int badgeTextColor;
    	int secondaryTextViewColor;
    	Drawable backgroundButton;

    	// BLACK selects the black resource set; any other theme gets the white set. The chosen
    	// resources are then applied to the navigation bar, notification button, badge, scroll
    	// hint and bottom logout button.
    	if (this.api.getTheme() == OGThemes.BLACK) {
    		notificationColor = getResources().getColor(R.color.navi_black);
    		backgroundNotification = getResources().getDrawable(R.drawable.ic_menu_notifications_black);
    		badgeShape = getResources().getDrawable(R.drawable.badge_shape_black);
    		badgeTextColor = getResources().getColor(R.color.badge_text_black);
    		secondaryTextViewColor = getResources().getColor(R.color.secondaryTextViewColor_black);
    		backgroundButton = getResources().getDrawable(R.drawable.shape_rounded_corners_button_black);
    		
    	} else {
    		notificationColor = getResources().getColor(R.color.navi_white);
    		backgroundNotification = getResources().getDrawable(R.drawable.ic_menu_notifications_white);
    		badgeShape = getResources().getDrawable(R.drawable.badge_shape_white);
    		badgeTextColor = getResources().getColor(R.color.badge_text_white);
    		secondaryTextViewColor = getResources().getColor(R.color.secondaryTextViewColor_white);
    		backgroundButton = getResources().getDrawable(R.drawable.shape_rounded_corners_button_white);
    	}

    	// Notifications
    	findViewById(R.id.Menu_Navi).setBackgroundColor(notificationColor);
    	findViewById(R.id.Menu_bNotifications).setBackground(backgroundNotification);
    	findViewById(R.id.Menu_tNotifications).setBackground(badgeShape);
    	((TextView) findViewById(R.id.Menu_tNotifications)).setTextColor(badgeTextColor);
    	((TextView) findViewById(R.id.Menu_scrollInfo)).setTextColor(secondaryTextViewColor);
    	findViewById(R.id.Menu_bottom_logout).setBackground(backgroundButton);
    }
}
