/*
 * Holds the string keys, each beginning with og., under which settings are cached: login details,
 * theme, timeout, menu, tenant and design codes, proxy settings, server-supplied flags and the
 * notification token. The class only declares constants. A key's text is what identifies a stored
 * value, so renaming one would leave anything already saved under the old text unread.
 */
package com.norsatix.exgate.lib.api.keys;

/**
 * キャッシュキー名
 */
public class OGCacheKeys {

 //保持ログイン名
 public static final String CACHE_LOGIN_NAME = "og.login.name";
 //保持パスワード
 public static final String CACHE_LOGIN_PASSWORD = "og.login.password";
 //パスワードを記憶
 public static final String CACHE_STORE_PASSWORD = "og.store.password";
 //カラーテーマ
 public static final String CACHE_COLOR_THEME = "og.color.theme";
 //キャプチャON/OFF
 public static final String CACHE_CAPTURE_FLAG = "og.capture.flag";
 //アップロードON/OFF
 public static final String CACHE_UPLOAD_FLAG = "og.upload.flag";
 //タイムアウト
 public static final String CACHE_TIMEOUT = "og.timeout";
 //メニュー
 public static final String CACHE_MENU = "og.menu";
 //テナントコード
 public static final String CACHE_TENANT_CODE = "og.tenant.code";
 //デザインコード
 public static final String CACHE_DESIGN_CODE = "og.design.code";
 //最終アプリ一時停止日時
 public static final String CACHE_LAST_SUSPEND_TIME = "og.last.suspend.time";
 //テーマ
 public static final String CACHE_THEME = "og.theme";
 //プロキシ
 public static final String CACHE_PROXY_USE = "og.proxy.use";
 /**
  * The use and enable proxy flags have separate keys, so each is stored independently of the
  * other.
  */
 public static final String CACHE_PROXY_ENABLE = "og.proxy.enable";
 public static final String CACHE_PROXY_URL = "og.proxy.url";
 public static final String CACHE_PROXY_USER_ID = "og.proxy.user";
 /**
  * The proxy password has its own key, apart from the login password key above.
  */
 public static final String CACHE_PROXY_PASSWORD = "og.proxy.pass";
 //承認
 public static final String CACHE_APPROVALURL = "og.approval.url";
 //ユーザーエージェント拡張
 public static final String CACHE_ADD_USER_AGENT = "og.add.user.agent";
 //フォワードプロキシ
 public static final String CACHE_PROXY_FORWARD_SETTINGS = "og.proxy.forward.settings";
 /**
  * The forward proxy settings and URL use keys separate from the reverse proxy URL key, so each
  * proxy type keeps its own address.
  */
 public static final String CACHE_PROXY_FORWARD_URL = "og.proxy.forward.url";
 //添付ファイルURLリスト
 public static final String CACHE_ATTACHMENT_URL_LIST = "og.attachment.url.list";
 //ブラウザ文字列クリップボードコピー
 public static final String CACHE_BROWSER_COPY_TO_CLIPBOARD = "og.browser.copy.to.clipboard";
 //ブラウザ文字列コピー
 public static final String CACHE_BROWSER_STR_COPY_FLAG = "og.browser.str.copy.flag";
 //通知トークン
 public static final String CACHE_NOTIFICATION_TOKEN = "og.notification.token";
 //httpをhttpsへ置換するかどうか
 public static final String CACHE_SHOULD_TRANSFORM_HTTP_TO_HTTPS = "og.should.transform.http.to.https";
}
