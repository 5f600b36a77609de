/*
 * Names the fields read from JSON returned by the server: session timeout, capture and upload
 * flags, proxy options, approval and attachment URLs, notification counts, tenant and credential
 * checks, design code, menu, and page hook entries. Most keys are flat names, while a few contain
 * dots, such as fileDeliverer.token.
 */
package com.norsatix.exgate.lib.api.keys;

/**
 * JSONキー
 */
public class OGJsonKeys {

 //サーバから取得するJSONのキー
 public static String JSON_KEY_TIMEOUT = "timeout";
 /**
  * The JSON name for this flag is isExgate, not index.
  */
 public static String JSON_KEY_INDEX = "isExgate";
 public static String JSON_KEY_CAPTURE_FLAG = "captureFlag";
 public static String JSON_KEY_UPLOAD_FLAG = "uploadFlag";
 public static String JSON_KEY_ADD_USER_AGENT = "addUserAgent";
 public static String JSON_KEY_ENABLE_PROXY_OPTION = "enableProxyOption";
 public static String JSON_KEY_USE_PROXY_OPTION = "useProxyOption";
 public static String JSON_KEY_PROXY_URL_FORWARD = "proxyURLForward";
 public static String JSON_KEY_PROXY_URL = "proxyURL";
 public static String JSON_KEY_PROXY_USER_ID = "proxyUserId";
 public static String JSON_KEY_PROXY_PASSWORD = "proxyPassword";
 /**
  * Lookups match this text exactly, so it must equal the server's field name letter for letter.
  */
 public static String JSON_KEY_GETREQUESTAPPROVAL = "reqestApprovalUrl";
 public static String JSON_KEY_ATTACHMENT_URL_LIST = "attachmentUrlList";
 public static String JSON_KEY_BROWSER_COPY_TO_CLIPBOARD = "copyToClipboard";
 public static String JSON_KEY_BROWSER_STR_COPY_FLAG = "browserStrCopyFlag";
 /**
  * The total notification count and the count of new notifications arrive in separate fields.
  */
 public static String JSON_KEY_NOTIFICATION_COUNT = "countAll";
 public static String JSON_KEY_NOTIFICATION_COUNT_NEW = "countNew";
 public static String JSON_KEY_DESIGN_CODE = "designCode";
 public static String JSON_KEY_IS_VALID_TENANT_CODE = "isValidTenantCode";
 public static String JSON_KEY_IS_VALID_USER_NAME_AND_PASSWORD = "isValidUserNameAndPassword";
 /**
  * The dot is part of the key text, so a flat lookup must use the whole string.
  */
 public static String JSON_KEY_FILE_DELIVERER_TOKEN = "fileDeliverer.token";
 public static String JSON_KEY_FILE_DELIVERER_DEST_DIR_NAME = "fileDeliverer.destDirName";
 public static String JSON_KEY_UPLOADER_API_KEY = "uploaderAPIKey";
 public static String JSON_KEY_STORE_PASSWORD = "storePassword";
 public static String JSON_KEY_MENU = "menu";
 public static String JSON_KEY_USER_AND_TERMINAL_REGISTED = "userAndTerminalRegisted";
 public static String JSON_KEY_SHOULD_TRANSFORM_HTTP_TO_HTTPS = "shouldTransformHttpToHttps";
 /**
  * These strings equal OGConst's LOGIN_RESULT_KEY_CHECK_RESULT_CODE and
  * LOGIN_RESULT_KEY_CHECK_RESULT_MESSAGE, so changing one without the other would split reads of
  * the same field.
  */
 static public String JSON_KEY_CHECK_RESULT_CODE = "checkResultCode";
 static public String JSON_KEY_CHECK_RESULT_MESSAGE = "checkResultMessage";
 // onPageStartedフックのキー接頭辞
 static public String JSON_KEY_CONTENTS_HOOK_ON_PAGE_STARTED_PREFIX = "contents.hook.android.onPageStarted.";
 // onPageFinishedフックのキー接頭辞
 static public String JSON_KEY_CONTENTS_HOOK_ON_PAGE_FINISHED_PREFIX = "contents.hook.android.onPageFinished.";
}
