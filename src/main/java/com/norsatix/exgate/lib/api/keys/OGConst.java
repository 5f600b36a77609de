/*
 * Gathers the library's fixed values: product page links, input length limits, the $-prefixed
 * placeholder tokens and the POST body templates built from them, relative endpoint paths, HTTP
 * header names, app-type and proxy-type codes, response result keys, and intent and cache keys. A
 * template is only filled correctly if each placeholder string declared here matches, character
 * for character, the token used inside that template. Endpoint paths are relative and have no
 * leading slash.
 */
package com.norsatix.exgate.lib.api.keys;

/**
 * 定数
 */
public class OGConst {

 /**
  * These are fixed product page addresses and do not depend on the configured server.
  */
 public static final String URL_SOLSALIX = "http://vendor.example";
 public static final String URL_EXGATE_HOWTO = "http://vendor.example/product/exgate/android/howto.html";
 public static final String URL_EXGATE_COPY = "http://vendor.example/product/exgate/copyright.html";

 /**
  * Input length limits: the server URL and the login name share a cap of 128, and the password is
  * capped lower, at 45.
  */
 public static final int MAXLENGTH_SERVER_URL = 128;
 public static final int MAXLENGTH_LOGINNAME = 128;
 public static final int MAXLENGTH_LOGINPASS = 45;
 public static final String DEFAULT_TENANT_CODE = "";
 public static final String DEFAULT_DESIGN_CODE = "";

 //OS識別
 public static final String OS_TYPE = "Android";

 //ログ出力キー
 public static final String LOG_TAG = "EXGATE_LIB";

 //文字列置換キー
 public static final String REP_KEY_AUTO_ACCEPT_PASSWORD = "$AUTO_ACCEPT_PASSWORD";
 public static final String REP_KEY_AUTO_ACCEPT_PERIOD = "$AUTO_ACCEPT_PERIOD";
 /**
  * Unlike its neighbours, this token keeps the REP_KEY_ prefix in its text, and the clientVersion
  * parameter of POST_FORMAT_DEFAULT uses exactly that text.
  */
 public static final String REP_KEY_CLIENT_VERSION = "$REP_KEY_CLIENT_VERSION";
 public static final String REP_KEY_CONTENTS = "$CONTENTS_KEY";
 /**
  * $HOST_URL is a prefix of $HOST_URL_DECODED, as $URL is of $URL_PATH. A plain substring replace
  * must therefore handle the longer key first. Otherwise $URL_PATH would become the URL value
  * followed by _PATH.
  */
 public static final String REP_KEY_HOST_URL = "$HOST_URL";
 public static final String REP_KEY_HOST_URL_DECODED = "$HOST_URL_DECODED";
 public static final String REP_KEY_LOGINNAME = "$LOGIN_NAME";
 public static final String REP_KEY_RAW_LOGINPASS = "$RAW_LOGIN_PASSWORD";  //暗号化前パスワード
 public static final String REP_KEY_LOGINPASS = "$LOGIN_PASSWORD";
 public static final String REP_KEY_LOGOUT_TYPE = "$LOGOUT_TYPE";
 public static final String REP_KEY_EXGATE_LOGINNAME = "$EXGATE_LOGINNAME";
 public static final String REP_KEY_MAIL_ADDRESS = "$MAIL_ADDRESS";
 public static final String REP_KEY_MANAGED_DEVICE_ID = "$MANAGED_DEVICE_ID";
 public static final String REP_KEY_MODEL = "$MODEL";
 public static final String REP_KEY_NOTIFICATION_TOKEN = "$NOTIFICATION_TOKEN";
 public static final String REP_KEY_LAST_SUSPEND_TIME = "$LAST_SUSPEND_TIME";
 public static final String REP_KEY_NOW = "$NOW";
 public static final String REP_KEY_OS_TYPE = "$OS_TYPE";
 public static final String REP_KEY_SERVER = "$EXGATE_SERVER";
 public static final String REP_KEY_TEL_NO = "$TEL_NO";
 public static final String REP_KEY_TENANT_CODE = "$TENANT_CODE";
 public static final String REP_KEY_UDID = "$TERMINAL_ID";
 public static final String REP_KEY_URL = "$URL";
 public static final String REP_KEY_URL_PATH = "$URL_PATH";

 //POSTフォーマット
 public static final String POST_FORMAT_ENTRY = "loginName=$LOGIN_NAME&loginPassword=$LOGIN_PASSWORD&terminalId=$TERMINAL_ID&model=$MODEL&tenantCode=$TENANT_CODE";
 /**
  * The redirect body is the entry body with its model parameter swapped for url, which is filled
  * from $URL.
  */
 public static final String POST_FORMAT_REDIRECT = "loginName=$LOGIN_NAME&loginPassword=$LOGIN_PASSWORD&terminalId=$TERMINAL_ID&url=$URL&tenantCode=$TENANT_CODE";
 /**
  * The full body has 17 &-joined parameters, each value a placeholder from above. Any substituted
  * value that contains & or = needs form encoding to stay inside its own field.
  */
 public static final String POST_FORMAT_DEFAULT = "loginName=$LOGIN_NAME&loginPassword=$LOGIN_PASSWORD&terminalId=$TERMINAL_ID&tenantCode=$TENANT_CODE&model=$MODEL&telNo=$TEL_NO&osType=$OS_TYPE&autoAcceptPassword=$AUTO_ACCEPT_PASSWORD&autoAcceptPeriod=$AUTO_ACCEPT_PERIOD&clientVersion=$REP_KEY_CLIENT_VERSION&logoutType=$LOGOUT_TYPE&lastSuspendTime=$LAST_SUSPEND_TIME&now=$NOW&notificationToken=$NOTIFICATION_TOKEN&rawLoginPassword=$RAW_LOGIN_PASSWORD&managedDeviceId=$MANAGED_DEVICE_ID&mailAddress=$MAIL_ADDRESS";

 //端末ID暗号化プレフィックス
 public static final String TERMINAL_ID_CRYPT_PREFIX = "vendor.opengate:";
 //承認URL
 public static final String APPROVAL_URL_POST_FORMAT = "name=$LOGIN_NAME&udid=$TERMINAL_ID";

 //コンテンツIDの既定値
 public static final int DEFAULT_ID_CONTENTS = -1;

 //ヘッダキー
 public static final String HEADER_KEY_AVAILABLE_VIEWERS = "X-Exgate-Available-Viewers";
 /**
  * Together with HEADER_KEY_AVAILABLE_VIEWERS, these are the custom response header names. A
  * contents ID defaults to DEFAULT_ID_CONTENTS, which is -1.
  */
 public static final String HEADER_KEY_CONTENTS_ID = "X-Exgate-Contents-Id";

 //メニュー情報
 public static final String KEY_MENU_DTO = "og.menu.dto";
 //キャッシュ関連
 public static final String KEY_MSG = "og.msg";
 public static final String KEY_API = "og.api";
 public static final String KEY_PDF_FILE_PATH = "og.pdf.file.path";
 //一時停止(ミリ秒)
 public static final String KEY_SUSPEND_MS = "og.suspend.ms";
 //現在のActivity
 public static final String KEY_CURRENT_ACTIVITY = "og.current.activity";
 //アプリとして使用されているかを示すintentExtraキー
 public static final String INTENT_EXTRA_IS_USED_AS_APP = "og.intent.extra.isUsedAsApp";
 //メモリ内キャッシュ
 public static final String KEY_MEM_CACHE = "og.mem.cache";


 //ログアウト種別
 public final static String LOGOUT_TYPE_TIMEOUT = "TIMEOUT";
 /**
  * There are two logout kinds, one separating a timeout from an explicit logout.
  */
 public final static String LOGOUT_TYPE_LOGOUT = "LOGOUT";

 //URLパーツ
 public final static String URL_PARTS_REDIRECT = "redirect/doRedirect";
 /**
  * Endpoint paths are relative, and some include a subdirectory, such as redirect/doRedirect.
  */
 public final static String URL_PARTS_REGIST_TERMINAL = "registTerminal";
 public final static String URL_PARTS_GETMENU = "getMenu";
 public final static String URL_PARTS_NOTIFICATION = "notification/";
 /**
  * This value is built by concatenation, so it resolves to notification/data and follows any
  * change to URL_PARTS_NOTIFICATION.
  */
 public final static String URL_PARTS_NOTIFICATION_GETDATA = URL_PARTS_NOTIFICATION + "data";
 public final static String URL_PARTS_LOAD_DESIGN_CODE = "loadDesignCode";
 public final static String URL_PARTS_IS_VALID_TENANT_CODE = "isValidTenantCode";
 public final static String URL_PARTS_IS_VALID_USER_NAME_AND_PASSWORD = "isValidUserNameAndPassword";
 /**
  * The upload path sits under networkEvent/ rather than at the top level.
  */
 public final static String URL_PARTS_FileUpload = "networkEvent/fileUpload";
 public final static String URL_PARTS_TIMEOUT = "getTimeoutSecond";
 public final static String URL_PARTS_LOGOUT = "logout";
 public final static String URL_PARTS_USER_AND_TERMINAL_REGISTED = "userAndTerminalRegisted";
 public final static String URL_PARTS_UPDATE_TERMINAL = "updateTerminal";
 //承認リクエストURL取得
 public final static String URL_PARTS_GETREQUESTAPPROVAL = "getRequestApprovalUrl";

 //アプリ種別
 public static final int APP_TYPE_WEB_DIRECT = 1; //直接閲覧
 /**
  * App type codes run consecutively from 1 to 7. A code maps to exactly one type, so each value
  * must stay unique.
  */
 public static final int APP_TYPE_WEB_REDIRECT = 2; //リダイレクト経由
 public static final int APP_TYPE_NATIVE = 3; //ネイティブアプリ
 public static final int APP_TYPE_EXTRA = 4; //エクストラアプリ
 public static final int APP_TYPE_BASIC_AUTH = 5; //Basic認証
 public static final int APP_TYPE_NATIVE_USING_CLASS_NAME = 6; //クラス名
 public static final int APP_TYPE_JS_AUTH = 7; //JavaScript認証

 //暗号化パスワード
 public static final String ENCRYPT_PASSWORD = "YOUR_ENCRYPT_PASSWORD";

 //プロキシ種類
 public final static int PROXY_TYPE_REVERSE = 1;
 /**
  * Only these two proxy codes exist, and any other value matches neither type.
  */
 public final static int PROXY_TYPE_FORWARD = 2;

 //API共通返り値
 public final static String LOGIN_RESULT_KEY_CHECK_RESULT_CODE = "checkResultCode";
 /**
  * These response field names are shared across API calls. A call counts as successful when
  * checkResultCode holds CHECK_RESULT_CODE_SUCCESS. The same strings appear as
  * JSON_KEY_CHECK_RESULT_CODE and JSON_KEY_CHECK_RESULT_MESSAGE in OGJsonKeys.
  */
 public final static String LOGIN_RESULT_KEY_CHECK_RESULT_MESSAGE = "checkResultMessage";
 public final static String LOGIN_RESULT_KEY_MENU = "menu";
 public final static String CHECK_RESULT_CODE_SUCCESS = "SUCCESS";

 // onPageStartedフックのキー
 final static public String CONTENTS_HOOK_KEYS_ON_PAGE_STARTED = "onPageStarted";
 // onPageFinishedフックのキー
 final static public String CONTENTS_HOOK_KEYS_ON_PAGE_FINISHED = "onPageFinished";

}
