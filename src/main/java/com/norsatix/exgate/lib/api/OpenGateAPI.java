/*
 * Acts as the client for a gateway server. It sends form-encoded POST requests that carry the
 * user's and the device's details to named endpoints, parses the JSON replies, and keeps the
 * results in two caches. Long-lived values (tenant code, login name, theme, design code, last
 * suspend time) go to PersistentCache, and per-session values (menu, proxy options, feature flags,
 * timeout) go to TemporaryCache. doSetup and doLogin chain these endpoint calls with
 * Async.waterfall and record validation failures in one shared APIResult. replaceParams expands
 * the $-placeholders used both in request bodies and in URLs and POST data given to a WebView.
 */
package com.norsatix.exgate.lib.api;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.norsatix.exgate.lib.api.async.Async;
import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.exgate.lib.api.biometric.Biometric;
import com.norsatix.exgate.lib.api.cache.PersistentCache;
import com.norsatix.exgate.lib.api.cache.TemporaryCache;
import com.norsatix.exgate.lib.api.context.ExgateContext;
import com.norsatix.exgate.lib.api.crypt.AES128;
import com.norsatix.exgate.lib.api.crypt.Base64;
import com.norsatix.exgate.lib.api.crypt.Hash;
import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.exception.IllegalServerAddressException;
import com.norsatix.exgate.lib.api.exception.IllegalTenantCodeException;
import com.norsatix.exgate.lib.api.external.AppConfig;
import com.norsatix.exgate.lib.api.keys.CopyTextType;
import com.norsatix.exgate.lib.api.keys.OGConst;
import com.norsatix.exgate.lib.api.keys.OGJsonKeys;
import com.norsatix.exgate.lib.api.keys.OGThemes;
import com.norsatix.exgate.lib.api.proxy.ProxyForwardType;
import com.norsatix.exgate.lib.api.settings.ServerURL;
import com.norsatix.exgate.lib.api.settings.filedeliverer.DestDirName;
import com.norsatix.exgate.lib.api.settings.filedeliverer.Token;
import com.norsatix.exgate.lib.api.settings.uploader.APIKey;
import com.norsatix.exgate.lib.api.state.SetupFinished;
import com.norsatix.exgate.lib.api.upload.Uploader;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.exgate.lib.api.web.URL;
import com.norsatix.http_client.HTTPClient;
import com.norsatix.http_client.Request;
import com.norsatix.http_client.Response;
import com.norsatix.http_client.body.InputStreamRequestBody;
import com.norsatix.http_client.exception.RequestInitializeException;
import com.norsatix.http_client.headers.Headers;
import com.norsatix.log.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * One instance owns its HTTP client and cached field values. doSetup and doLogin replace apiResult
 * when they start, so two flows running at once on one instance would write into the same result
 * object.
 */
public class OpenGateAPI {

	/**
	 * Result of the current doSetup or doLogin flow. Its steps fill it in and the final callback
	 * hands it back.
	 */
	private APIResult apiResult;
	/**
	 * Null until setServerUrl assigns it or getServerUrl loads it from ExgateContext. setServerUrl
	 * assigns it before the server has confirmed it.
	 */
	private String serverUrl;
	private String tenantCode;
	private String designCode;
	private String loginName;
	/**
	 * Kept in memory and in the temporary cache only. doSetup resets it to "" once setup succeeds.
	 */
	private String loginPassword;
	private String telNo;
	/**
	 * Set by logout and then sent as $LOGOUT_TYPE in that request and in every later request,
	 * because it is never reset.
	 */
	private String logoutType;
    /**
     * Sent as $REP_KEY_CLIENT_VERSION until setClientVersion replaces it.
     */
    private String clientVersion = "0.0.0.0";
	private String autoAcceptPassword;
	private String autoAcceptPeriod;
	private Date lastSuspendTime;
	private OGThemes theme;
	private Context context;
	private boolean biometricLogin = false;
	private PersistentCache persistentCache;
	private TemporaryCache temporaryCache;

	/**
	 * Shared by every getJsonText call. getProxySettings builds a separate client from the same
	 * config.
	 */
	private HTTPClient httpClient;

	/**
	 * The codes are grouped by their first two digits: 00 for the server address, 01 for login and
	 * 02 for setup.
	 */
	public class APIErrorCode {
		public static final String INVALID_SERVER_URL = "0001";

		public static final String LOGIN_LOGIN_NAME_OR_PASSWORD_EMPTY = "0101";
		public static final String LOGIN_FAILURE = "0102";

		public static final String SETUP_SERVER_URL_EMPTY = "0201";
		public static final String SETUP_LOGIN_NAME_OR_PASSWORD_OR_TENANT_CODE_EMPTY = "0203";
		public static final String SETUP_AUTH_FAILURE = "0204";
	}

	/**
	 * Validation failures in doSetup and doLogin reach the caller through this object in onResult,
	 * not through onException. The caller must check error and errorCode even when onResult fires.
	 */
	public class APIResult {
		public boolean error = false;
		public String errorCode = null;
		public String serverMessage = null;
	}

	/**
	 * The order matters: the caches come first, the phone number is read once, and the HTTP client
	 * is built last. The Accept-Language header is therefore fixed to the locale in effect at
	 * construction.
	 */
	public OpenGateAPI(Context context) throws IOException {
		this.context = context;
		this.persistentCache = PersistentCache.Instance.getOrCreate(context);
		this.temporaryCache = TemporaryCache.Instance.getOrCreate(context);
		this.loadTelNo(context);
		this.setupHTTPClient();
	}

	/**
	 * Reads from the persistent store, which keeps values that must outlive the session, such as
	 * the tenant code and login name.
	 */
	private Object getCache(String cacheKey) {
		return persistentCache.get(cacheKey);
	}

	private void setCache(String cacheKey, Object object) {
		persistentCache.set(cacheKey, object);
	}

	/**
	 * Reads from the temporary store, which holds per-session values such as the menu and proxy
	 * settings.
	 */
	private Object getMemCache(String cacheKey) {
		return temporaryCache.get(cacheKey);
	}

	private void setMemCache(String cacheKey, Object object) {
		temporaryCache.set(cacheKey, object);
	}

	private void deleteMemCache(String cacheKey) {
		temporaryCache.delete(cacheKey);
	}

	/**
	 * The number is read only here, so a later change to the line is not seen until a new instance
	 * is built.
	 */
	private void loadTelNo(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		this.telNo = manager.getLine1Number();
	}

	private void setupHTTPClient() {
		HTTPClient.Config config = createHTTPClientConfig();
		this.httpClient = new HTTPClient(config);
	}

	/**
	 * Builds the default config used by both the shared client and the one-off client in
	 * getProxySettings, so header changes here affect both.
	 */
	private HTTPClient.Config createHTTPClientConfig() {
		HTTPClient.Config ret = new HTTPClient.Config();

		// setup default parameters
		ret.followRedirects = true;
		ret.treatErrorResponseCodeAsError = true;
		ret.timeout = new HTTPClient.Config.Timeout(15, 15, 15);

		/**
		 * default header parameters for http request.
		 */
		Map<String, String> defaultHeaders = new HashMap<>();

		// add default header parameters
		defaultHeaders.put("User-Agent", "EXGATE-Client");
		String acceptLanguage = createAcceptLanguage();
		Log.d("EXGATE_LIB", "Accept-Language: " + acceptLanguage);
		defaultHeaders.put("Accept-Language", acceptLanguage);
		// This matches the key=value& bodies that getJsonText sends.
		defaultHeaders.put("Content-Type", "application/x-www-form-urlencoded");

		Headers headers = Headers.fromMap(defaultHeaders);

		// register to config
		ret.customHeaders = headers;

		return ret;
	}

	/**
	 * For example, a Japanese locale for Japan gives "ja-JP". A locale with no country gives
	 * "ja-", because getCountry returns an empty string.
	 */
	private String createAcceptLanguage() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage() + "-" + locale.getCountry();
	}

	public String getTelNo() {
		return this.telNo;
	}

	/**
	 * The value is cached after the first lookup, so later changes made directly in ExgateContext
	 * are not picked up. It returns null when no URL was ever stored.
	 */
	public String getServerUrl() {
		if (serverUrl == null) {
			ServerURL serverURL = ExgateContext.Instance.getOrCreate(this.context).getServerURL();
			if (serverURL != null) {
				serverUrl = serverURL.getValue();
			}
		}
		return serverUrl;
	}

	/**
	 * Returns "" rather than null when nothing is cached, and keeps the result in the field so the
	 * cache is read only once.
	 */
	public String getTenantCode() {
		if (this.tenantCode == null) {
			String cache = StringUtils.toString(this.getCache("og.tenant.code"));
			this.tenantCode = cache == null ? "" : cache;
		}
		return this.tenantCode;
	}

	/**
	 * Assigns the field first so the probe goes to "<new url>/". The URL is persisted to
	 * ExgateContext only if the reply's index key equals "YES". An exception thrown inside
	 * onResult is caught by getJsonText's response wrapper and delivered to callback.onException.
	 */
	public void setServerUrl(String serverUrl, AsyncCallback<Void> callback) {
		this.serverUrl = serverUrl;
		String url = String.format("%s/", this.getServerUrl());
		this.getJsonText(url, new AsyncCallback<String>() {
			@Override
			public void onResult(String text) {
				Map<?, ?> json = JSON.decode(text, Map.class);
				Object isValidServerUrl = json.get(OGJsonKeys.JSON_KEY_INDEX);
				if (!"YES".equals(isValidServerUrl)) {
					throw new IllegalServerAddressException();
				}
				ExgateContext context = ExgateContext.Instance.getOrCreate(OpenGateAPI.this.context);
				context.setServerURL(new ServerURL(OpenGateAPI.this.serverUrl, OpenGateAPI.this.context));
				// The cached menu and approval URL belong to the previous server, so both are
				// dropped to force a fresh fetch.
				deleteMemCache("og.menu"); // サーバーUrlが更新された場合、メニューは削除する
				deleteMemCache("og.approval.url");
				if (callback != null) {
					callback.onResult(null);
				}
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * Posts to isValidTenantCode with the new code already in the field, so $TENANT_CODE carries
	 * it. The code is persisted only when the server answers "YES". Otherwise the thrown
	 * IllegalTenantCodeException reaches the callback through getJsonText's wrapper.
	 */
	public void setTenantCode(String tenantCode, AsyncCallback<Void> callback) {
		this.tenantCode = tenantCode;
		String url = String.format("%s/%s", this.getServerUrl(), "isValidTenantCode");
		this.getJsonText(url, new AsyncCallback<String>() {
			@Override
			public void onResult(String text) {
				Map<?, ?> json = JSON.decode(text, Map.class);
				Object isValidTenantCode = json.get(OGJsonKeys.JSON_KEY_IS_VALID_TENANT_CODE);
				if (!"YES".equals(isValidTenantCode)) {
					throw new IllegalTenantCodeException();
				}
				setCache("og.tenant.code", OpenGateAPI.this.tenantCode);
				deleteMemCache("og.menu"); // テナントコードが変わった場合、メニューは削除する
				callback.onResult(null);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * Does nothing for null or for the current value, so the menu cache is cleared only on a real
	 * change. setLoginNameToCache relies on this rule.
	 */
	public void setLoginName(String loginName) {
		if (loginName == null || loginName.equals(this.loginName)) {
			return;
		}
		this.loginName = loginName;

		try {
			// Persisting the name and clearing the menu are wrapped so that a cache failure is
			// only logged and does not undo the in-memory change.
			setCache("og.login.name", loginName);
			deleteMemCache("og.menu"); // ログインが変わった場合、メニューは削除する
		} catch (Exception e) {
			Log.w("EXGATE_LIB", e);
		}
	}

	public String getLoginName() {
		if (this.loginName == null) {
			this.loginName = StringUtils.toString(this.getCache("og.login.name"));
		}
		return this.loginName;
	}

	/**
	 * Ignores null and repeated values. The password goes to the temporary cache only; the
	 * persistent copy is written separately by setLoginPasswordToCache.
	 */
	public void setLoginPassword(String loginPassword) {
		if (loginPassword == null || loginPassword.equals(this.loginPassword)) {
			return;
		}
		this.loginPassword = loginPassword;
		this.setMemCache("og.login.password", loginPassword);
	}

	public String getLoginPassword() {
		if (this.loginPassword == null) {
			this.loginPassword = StringUtils.toString(this.getMemCache("og.login.password"));
		}
		return this.loginPassword;
	}

	/**
	 * Reads the persistent copy that doSetup stores only when biometric login is chosen. Otherwise
	 * that copy was set to "".
	 */
	public String getLoginPasswordFromCache() {
		return StringUtils.toString(this.getCache("og.login.password"));
	}

	public String getTerminalId() {
		return ExgateContext.Instance.getOrCreate(this.context).getTerminalId().getValue();
	}

	public void setTheme(OGThemes theme) {
		this.theme = theme;
		setCache("og.theme", theme);
	}

	/**
	 * Re-reads the cache on each call and overwrites the field. A theme set without a cached copy
	 * would be lost, and a missing entry falls back to DEFAULT.
	 */
	public OGThemes getTheme() {
		if (null == (theme = (OGThemes) getCache("og.theme"))) {
			theme = OGThemes.DEFAULT;
		}
		return theme;
	}

	/**
	 * Returns null until login has stored a menu list.
	 */
	@SuppressWarnings("unchecked")
	public List<MenuDto> getMenuCache() {
		return (List<MenuDto>) this.getMemCache("og.menu");
	}

	/**
	 * The precondition checks the loginName and loginPassword fields, not their getters. A name or
	 * password that exists only in a cache does not satisfy it, so setLoginName and
	 * setLoginPassword (or doLogin) must run first.
	 */
	public void login(AsyncCallback<Map<String, Object>> callback) {
		String serverUrl = this.getServerUrl();
		if (serverUrl == null || this.loginName == null || this.loginPassword == null) {
			callback.onException(new IllegalArgumentException());
			return;
		}
		String url = String.format("%s/%s", this.getServerUrl(), "getMenu");
		this.getJsonText(url, new AsyncCallback<String>() {
			@Override
			public void onResult(String json) {
				Map<String, Object> callbackMap = new HashMap<>();
				// Decoded without a target type because the server may return either a map that
				// holds settings plus the menu, or a bare menu list. Only the map form updates the
				// settings below.
				Object object = JSON.decode(json);
				if (object instanceof Map) {
					Map<?, ?> map = (Map<?, ?>) object;

					// サーバーから返された設定値を取得して保存する。
					Boolean enableProxyOption = castToBoolean(map.get(OGJsonKeys.JSON_KEY_ENABLE_PROXY_OPTION));
					if (enableProxyOption) {
						Log.d("EXGATE_LIB", "This EXGATE's proxy option is enabled.");
					}
					setMemCache("og.proxy.enable", enableProxyOption);

					Boolean useProxyOption = castToBoolean(map.get(OGJsonKeys.JSON_KEY_USE_PROXY_OPTION));
					if (useProxyOption) {
						Log.d("EXGATE_LIB", "This tenant is using proxy option.");
					}
					setMemCache("og.proxy.use", useProxyOption);

					String proxyUrl = StringUtils.toString(map.get(OGJsonKeys.JSON_KEY_PROXY_URL));
					Log.d("EXGATE_LIB", "Proxy URL is: " + proxyUrl);
					setMemCache("og.proxy.url", proxyUrl);

					String proxyUrlForward = StringUtils.toString(map.get(OGJsonKeys.JSON_KEY_PROXY_URL_FORWARD));
					Log.d("EXGATE_LIB", "Proxy URL Forward is: " + proxyUrlForward);
					setMemCache("og.proxy.forward.url", proxyUrlForward);

					String proxyUserId = StringUtils.toString(map.get(OGJsonKeys.JSON_KEY_PROXY_USER_ID));
					Log.d("EXGATE_LIB", "Proxy User ID is: " + proxyUserId);
					setMemCache("og.proxy.user", proxyUserId);

					String encodedProxyPassword = StringUtils.toString(map.get(OGJsonKeys.JSON_KEY_PROXY_PASSWORD));
					// The proxy password arrives encrypted and is stored in decrypted form.
					String proxyPassword = decodePassword(encodedProxyPassword);
					setMemCache("og.proxy.pass", proxyPassword);

					Boolean storePassword = castToBoolean(map.get(OGJsonKeys.JSON_KEY_STORE_PASSWORD));
					setMemCache("og.store.password", storePassword);

					// The check result code and message go back to the caller. doLogin's isSuccess
					// uses them to decide success.
					callbackMap.put("checkResultCode", StringUtils.toString(map.get(OGJsonKeys.JSON_KEY_CHECK_RESULT_CODE)));
					callbackMap.put("checkResultMessage", StringUtils.toString(map.get(OGJsonKeys.JSON_KEY_CHECK_RESULT_MESSAGE)));

					// Unlike the proxy options, the copy, capture and upload flags default to true
					// when the key is missing.
					Boolean browserStrCopyFlag = castToBoolean(map.get(OGJsonKeys.JSON_KEY_BROWSER_STR_COPY_FLAG), Boolean.TRUE);
					setMemCache("og.browser.str.copy.flag", browserStrCopyFlag);

					// An explicit clipboard number wins. Without one, the type follows
					// browserStrCopyFlag: true gives APPROVAL and false gives DISAPPROVAL.
					CopyTextType copyTextType = map.containsKey(OGJsonKeys.JSON_KEY_BROWSER_COPY_TO_CLIPBOARD) ?
							CopyTextType.Companion.getCopyTextType(Integer.parseInt(map.get(OGJsonKeys.JSON_KEY_BROWSER_COPY_TO_CLIPBOARD).toString())) :
							browserStrCopyFlag ? CopyTextType.APPROVAL : CopyTextType.DISAPPROVAL;
					setMemCache("og.browser.copy.to.clipboard", copyTextType);

					Boolean captureFlag = castToBoolean(map.get(OGJsonKeys.JSON_KEY_CAPTURE_FLAG), Boolean.TRUE);
					setMemCache("og.capture.flag", captureFlag);

					Boolean uploadFlag = castToBoolean(map.get(OGJsonKeys.JSON_KEY_UPLOAD_FLAG), Boolean.TRUE);
					setMemCache("og.upload.flag", uploadFlag);

					String addUserAgent = StringUtils.toString(map.get(OGJsonKeys.JSON_KEY_ADD_USER_AGENT), "EXGATE");
					setMemCache("og.add.user.agent", addUserAgent);

					String attachmentUrlList = StringUtils.toString(map.get(OGJsonKeys.JSON_KEY_ATTACHMENT_URL_LIST), "");
					setMemCache("og.attachment.url.list", attachmentUrlList);

					// Only exactly "1" after trimming turns the flag on. For example, " 1 " gives
					// true, while "0", "yes" or a missing key give false.
					String shouldTransformHttpToHttpsStr = (StringUtils.toString(map.get(OGJsonKeys.JSON_KEY_SHOULD_TRANSFORM_HTTP_TO_HTTPS), "0")).trim();
					boolean shouldTransformHttpToHttps = "1".equals(shouldTransformHttpToHttpsStr);
					setMemCache("og.should.transform.http.to.https", shouldTransformHttpToHttps);

					// The uploader key and the file-deliverer token are overwritten only when the
					// server sends them. The destination directory below is written on every map
					// reply, even as null.
					String uploaderApiKey = StringUtils.toString(map.get(OGJsonKeys.JSON_KEY_UPLOADER_API_KEY));
					if (uploaderApiKey != null) {
						ExgateContext context = ExgateContext.Instance.getOrCreate(OpenGateAPI.this.context);
						context.getUploader().setApiKey(new APIKey(uploaderApiKey, OpenGateAPI.this.context));
					}

					String fileDelivererToken = StringUtils.toString(map.get(OGJsonKeys.JSON_KEY_FILE_DELIVERER_TOKEN));
					if (fileDelivererToken != null) {
						ExgateContext context = ExgateContext.Instance.getOrCreate(OpenGateAPI.this.context);
						context.getFileDeliverer().setToken(new Token(fileDelivererToken, OpenGateAPI.this.context));
					}

					String fileDelivererDestDirName = StringUtils.toString(map.get(OGJsonKeys.JSON_KEY_FILE_DELIVERER_DEST_DIR_NAME));
					ExgateContext context = ExgateContext.Instance.getOrCreate(OpenGateAPI.this.context);
					context.getFileDeliverer().setDestDirName(new DestDirName(fileDelivererDestDirName, OpenGateAPI.this.context));
				}

				// This must run after the flags above are cached, because getContents uses the
				// cached capture, upload and clipboard values as defaults for menus that do not
				// set their own.
				List<MenuDto> menuList = getContents(object);
				callbackMap.put("menu", menuList);
				// A reply without a menu list caches null here, so getMenuCache returns null.
				setMemCache("og.menu", menuList);
				callback.onResult(callbackMap);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * Accepts the full reply map, with menus under the menu key, or a bare list. It returns null
	 * when there is no list and skips null entries. displayName, applicationType and siteUrl are
	 * read with toString, so an entry without one throws, and getJsonText's wrapper passes that to
	 * onException.
	 */
	private List<MenuDto> getContents(Object json) {
		boolean isFull = json instanceof Map;
		List<?> menus = (isFull ? (List<?>) ((Map<?, ?>) json).get(OGJsonKeys.JSON_KEY_MENU) : (List<?>) json);
		if (menus == null) {
			return null;
		}
		List<MenuDto> menuList = new ArrayList<>();
		for (Object data : menus) {
			if (data == null) {
				continue;
			}
			Map<?, ?> dataMap = (Map<?, ?>) data;
			MenuDto menuDto = new MenuDto();
			// A missing id becomes OGConst.DEFAULT_ID_CONTENTS, which also turns off the per-menu
			// hook lookup below.
			menuDto.idContents = dataMap.get("id") == null ? OGConst.DEFAULT_ID_CONTENTS : Integer.parseInt(StringUtils.toString(dataMap.get("id")));
			menuDto.title = dataMap.get("displayName").toString();
			menuDto.applicationType = Integer.parseInt(dataMap.get("applicationType").toString());
			menuDto.siteUrl = dataMap.get("siteUrl").toString();
			menuDto.loginUrl = StringUtils.toString(dataMap.get("loginUrl"));
			menuDto.logoutUrl = StringUtils.toString(dataMap.get("logoutUrl"));
			menuDto.shouldLogoutBeforeLoad = castToBoolean(dataMap.get("shouldLogoutBeforeLoad"));
			menuDto.postDataFormat = StringUtils.toString(dataMap.get("postdataFormat"));
			menuDto.loginName = StringUtils.toString(dataMap.get("loginName"));
			menuDto.contentsKey = StringUtils.toString(dataMap.get("contentsKey"));
			menuDto.redirectHtml = StringUtils.toString(dataMap.get("redirectHtml"));
			menuDto.comment = StringUtils.toString(dataMap.get("comment"));
			menuDto.useProxy = castToBoolean(dataMap.get("useProxy"));
			
			String proxyType = StringUtils.toString(dataMap.get("proxyType"));
			// A missing proxyType stays null. A non-numeric one throws NumberFormatException.
			menuDto.proxyType = proxyType == null ? null : Integer.valueOf(proxyType);
			
			menuDto.loginPassword = decodePassword(StringUtils.toString(dataMap.get("loginPassword")));
			// Hooks are top-level keys built from a prefix plus the menu id. For id 12 this is the
			// on-page-started prefix followed by "12". They are read only from the full map form.
			if (isFull && menuDto.idContents != OGConst.DEFAULT_ID_CONTENTS) {
				Map<?, ?> fullMap = (Map<?, ?>) json;
				String onPageStarted = StringUtils.toString(fullMap.get(OGJsonKeys.JSON_KEY_CONTENTS_HOOK_ON_PAGE_STARTED_PREFIX + menuDto.idContents));
				menuDto.contentsHooks.put("onPageStarted", onPageStarted);
				String onPageFinished = StringUtils.toString(fullMap.get(OGJsonKeys.JSON_KEY_CONTENTS_HOOK_ON_PAGE_FINISHED_PREFIX + menuDto.idContents));
				menuDto.contentsHooks.put("onPageFinished", onPageFinished);
			}

			// A missing or empty screenCapture falls back to the session-wide flag. Otherwise "0"
			// means capture is allowed, and any other value, such as "1", forbids it.
			if (!dataMap.containsKey("screenCapture") || StringUtils.isEmpty(StringUtils.toString(dataMap.get("screenCapture")))) {
				menuDto.canScreenCapture = (Boolean) this.getMemCache("og.capture.flag");
			}
			else {
				menuDto.canScreenCapture = StringUtils.toString(dataMap.get("screenCapture")).equals("0");
			}

			// Uses the same rule as screenCapture: missing or empty uses the session flag, and "0"
			// allows uploads.
			if (!dataMap.containsKey("fileUpload") || StringUtils.isEmpty(StringUtils.toString(dataMap.get("fileUpload")))) {
				menuDto.canFileUpload = (Boolean) this.getMemCache("og.upload.flag");
			}
			else {
				menuDto.canFileUpload = StringUtils.toString(dataMap.get("fileUpload")).equals("0");
			}

			// Missing or empty uses the session clipboard type. Otherwise the number is mapped by
			// CopyTextType, and a non-numeric value throws.
			if (!dataMap.containsKey("copyToClipboard") || StringUtils.isEmpty(StringUtils.toString(dataMap.get("copyToClipboard")))) {
				menuDto.copyToClipboardType = (CopyTextType) this.getMemCache("og.browser.copy.to.clipboard");
			}
			else {
				menuDto.copyToClipboardType = CopyTextType.Companion.getCopyTextType(Integer.parseInt(dataMap.get("copyToClipboard").toString()));
			}
			
			menuList.add(menuDto);
		}
		return menuList;
	}

	/**
	 * Returns null or empty input unchanged. Otherwise it Base64-decodes the text and decrypts it
	 * with AES128 under a fixed key, the same scheme getProxySettings uses for its reply body.
	 */
	private String decodePassword(String password) {
		if (StringUtils.isEmpty(password)) {
			return password;
		}
		// OpenGateから取得したパスワード(password)をBASE64デコードしAES128で復号する
		return AES128.decrypt(Base64.decode(password), "YOUR_AES128_KEY_");
	}

	/**
	 * The URL is cached per session and dropped when the server URL changes. A null reply is
	 * passed on but not cached, so the next call asks the server again.
	 */
	public void getRequestApprovalUrl(AsyncCallback<String> callback) {
		String approvalUrl = (String) this.getMemCache("og.approval.url");
		if (approvalUrl != null) {
			callback.onResult(approvalUrl);
			return;
		}
		String url = String.format("%s/%s", this.getServerUrl(), "getRequestApprovalUrl");
		this.getJsonText(url, new AsyncCallback<String>() {
			@Override
			public void onResult(String text) {
				Map<?, ?> json = JSON.decode(text, Map.class);
				if (json.get(OGJsonKeys.JSON_KEY_GETREQUESTAPPROVAL) == null) {
					callback.onResult(null);
					return;
				}
				String approvalUrl = (String) json.get(OGJsonKeys.JSON_KEY_GETREQUESTAPPROVAL);
				setMemCache("og.approval.url", approvalUrl);
				callback.onResult(approvalUrl);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	public void getTimeoutSecond(AsyncCallback<Long> callback) {
        // This prefix marks every log line from this call so cached and server-provided values can
        // be told apart.
        final String methodLogPrefix = getClass().toString() + "#getTimeoutSecond() is called. ";
		// A cached value is returned without a request. doLogin clears the cache first to force a
		// fresh read.
		Long timeoutSecond = (Long) this.getMemCache("og.timeout");
		if (timeoutSecond != null) {
			if (callback != null) {
                Log.d("EXGATE_LIB", methodLogPrefix + "Value from cache: " + timeoutSecond);
                callback.onResult(timeoutSecond);
            }
			return;
		}
		String url = String.format("%s/%s", this.getServerUrl(), "getTimeoutSecond");
		this.getJsonText(url, new AsyncCallback<String>() {
			@Override
			public void onResult(String text) {
				Map<?, ?> json = JSON.decode(text, Map.class);
                Object responseValue = json.get(OGJsonKeys.JSON_KEY_TIMEOUT);
                // A missing value gives 0 and is not cached, so a later call asks again. A
                // non-numeric value makes parseLong throw, which getJsonText's wrapper delivers to
                // onException.
                if (responseValue == null) {
                    if (callback != null) {
                        Log.d("EXGATE_LIB", methodLogPrefix + "Server response is null. Return 0L");
                        callback.onResult(0L);
                    }
                    return;
                }

				Long ret = Long.parseLong(responseValue.toString());
				if (ret == null) { // 入力値が取得できなかった場合、ログアウト時間は 0 となるので注意.
                    if (callback != null) {
                        Log.d("EXGATE_LIB", methodLogPrefix + "Server response is invalid. Return 0L.");
                        callback.onResult(0L);
                    }
                    return;
				}

                // Only a parsed server value is cached.
                setMemCache("og.timeout", ret);
                if (callback != null) {
                    Log.d("EXGATE_LIB", methodLogPrefix + "Value from server: " + ret);
                    callback.onResult(ret);
                }
			}

			@Override
			public void onException(Exception e) {
                if (callback != null) {
                    callback.onException(e);
                }
			}
		});
	}

	/**
	 * The POST data is the menu's postDataFormat with placeholders expanded from the menu's own
	 * credentials, then sent to siteUrl inside the WebView.
	 */
	public void setDirectRequest(WebView webView, MenuDto menuDto) throws Exception {
		String url = menuDto.siteUrl;
		String postData = this.replaceParams(menuDto.postDataFormat, menuDto);
		doPost(webView, menuDto, url, postData);
	}

	/**
	 * Builds "user:password" and Base64-encodes it on one line with NO_WRAP. For example, "u:p"
	 * becomes "dTpw". A missing user or password is written as the text "null".
	 */
	public String createProxyAuthToken() {
		String token = getProxyUserId() + ":" + getProxyPassword();
		return android.util.Base64.encodeToString(token.getBytes(), android.util.Base64.NO_WRAP);
	}

	/**
	 * The URL gets the same placeholder expansion as for a GET. The body bytes use the platform
	 * default charset.
	 */
	private void doPost(WebView wv, MenuDto menuDto, String url, String postData) throws Exception {
		url = decorateURL(menuDto, url);
		wv.postUrl(url, postData.getBytes());
	}

	/**
	 * The server's own password-change page is filled from the logged-in account's values (menuDto
	 * null). Any other site uses the menu's stored login name and password.
	 */
	public String decorateURL(MenuDto menuDto, String url) {
		if (isPasswordChange(menuDto)) {
			return this.replaceParams(url, null);
		} else {
			return this.replaceParams(url, menuDto);
		}
	}

	private boolean isPasswordChange(MenuDto menuDto) {
		String url = serverUrl + "/passwordChange";
		url = stripExtraSlashes(url);
		String siteUrl = stripExtraSlashes(menuDto.siteUrl);
		return siteUrl.startsWith(url);
	}

	/**
	 * Returns true only when every cached menu is the password-change page. An empty list also
	 * gives true. It needs the menu cache to have been filled by login.
	 */
	public boolean isPasswordChangeOnly() {
		List<MenuDto> menus = this.getMenuCache();
		for (MenuDto menuDto : menus) {
			if (!isPasswordChange(menuDto)) {
				return false;
			}
		}
		return true;
	}

	private String stripExtraSlashes(String url) {
		String[] urls = url.split("/");
		List<String> list = new ArrayList<>();
		int i = 0;
		for (String s : urls) {
			// 2番目の要素 ("scheme://" の直後の空要素) は残す
			if (i++ != 1 && StringUtils.isEmpty(s)) {
				continue;
			}
			list.add(s);
		}
		return TextUtils.join("/", list);
	}

	/**
	 * A null value becomes "". Encoding uses form rules, so "a b&c" becomes "a+b%26c".
	 * String.replace swaps every occurrence of the placeholder.
	 */
	private String replace(String str, String param, String value, boolean encode) {
		if (value == null) {
			value = "";
		}
		try {
			value = encode ? URLEncoder.encode(value, "UTF-8") : value;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return str.replace(param, value);
	}

	public String replaceParams(String text, MenuDto menuDto) {
		return replaceParams(text, menuDto, true);
	}

	/**
	 * Each placeholder is replaced only if present. When urlEncode is true, "$" in substituted
	 * values becomes %24, so a value cannot be expanded again by a later placeholder. With
	 * encoding off, a value containing, for example, "$NOW" would be expanded further on.
	 */
	public String replaceParams(String text, MenuDto menuDto, boolean urlEncode) {
		if (StringUtils.isEmpty(text)) {
			return text;
		}
		// Without a menu, the logged-in account's name is used. With a menu, its own stored login
		// name is used.
		if (text.indexOf("$LOGIN_NAME") >= 0) {
			if (menuDto == null) {
				text = replace(text, "$LOGIN_NAME", StringUtils.toString(this.getLoginName(), ""), urlEncode);
			} else {
				text = replace(text, "$LOGIN_NAME", StringUtils.toString(menuDto.loginName, ""), urlEncode);
			}
		}
		if (text.indexOf("$LOGIN_PASSWORD") >= 0) {
			if (menuDto == null) {
				// For the account, $LOGIN_PASSWORD sends the SHA1 hash of the password and
				// $RAW_LOGIN_PASSWORD sends it as typed. For a menu, both send the menu's
				// decrypted password.
				text = replace(text, "$LOGIN_PASSWORD", StringUtils.toString(Hash.SHA1(this.getLoginPassword()), ""), urlEncode);
			} else {
				text = replace(text, "$LOGIN_PASSWORD", StringUtils.toString(menuDto.loginPassword, ""), urlEncode);
			}
		}
		if (text.indexOf("$RAW_LOGIN_PASSWORD") >= 0) {
			if (menuDto == null) {
				text = replace(text, "$RAW_LOGIN_PASSWORD", StringUtils.toString(this.getLoginPassword(), ""), urlEncode);
			} else {
				text = replace(text, "$RAW_LOGIN_PASSWORD", StringUtils.toString(menuDto.loginPassword, ""), urlEncode);
			}
		}
		// $CONTENTS_KEY exists only for menus, so without a menu it is left in the text unchanged.
		if (menuDto != null) {
			if (text.indexOf("$CONTENTS_KEY") >= 0) {
				text = replace(text, "$CONTENTS_KEY", menuDto.contentsKey, urlEncode);
			}
		}
		if (text.indexOf("$TERMINAL_ID") >= 0) {
			text = replace(text, "$TERMINAL_ID", this.getTerminalId(), urlEncode);
		}
		if (text.indexOf("$MODEL") >= 0) {
			text = replace(text, "$MODEL", this.getModelString(), urlEncode);
		}
		if (text.indexOf("$EXGATE_SERVER") >= 0) {
			text = replace(text, "$EXGATE_SERVER", this.getServerUrl(), urlEncode);
		}
		if (text.indexOf("$EXGATE_LOGINNAME") >= 0) {
			text = replace(text, "$EXGATE_LOGINNAME", this.getLoginName(), urlEncode);
		}
		if (text.indexOf("$TENANT_CODE") >= 0) {
			text = replace(text, "$TENANT_CODE", this.getTenantCode(), urlEncode);
		}
		if (text.indexOf("$TEL_NO") >= 0) {
			text = replace(text, "$TEL_NO", StringUtils.toString(this.telNo, ""), urlEncode);
		}
		if (text.indexOf("$OS_TYPE") >= 0) {
			text = replace(text, "$OS_TYPE", "Android", urlEncode);
		}
		if (text.indexOf("$AUTO_ACCEPT_PASSWORD") >= 0) {
			text = replace(text, "$AUTO_ACCEPT_PASSWORD", StringUtils.toString(this.autoAcceptPassword, ""), urlEncode);
		}
		if (text.indexOf("$AUTO_ACCEPT_PERIOD") >= 0) {
			text = replace(text, "$AUTO_ACCEPT_PERIOD", StringUtils.toString(this.autoAcceptPeriod, ""), urlEncode);
		}
		if (text.indexOf("$REP_KEY_CLIENT_VERSION") >= 0) {
			text = replace(text, "$REP_KEY_CLIENT_VERSION", this.getClientVersion(), urlEncode);
		}
		if (text.indexOf("$LOGOUT_TYPE") >= 0) {
			text = replace(text, "$LOGOUT_TYPE", StringUtils.toString(this.logoutType, ""), urlEncode);
		}
		// The time is sent as seconds since the epoch. A null suspend time yields an empty value.
		if (text.indexOf("$LAST_SUSPEND_TIME") >= 0) {
			Date date = this.getLastSuspendTime();
			text = replace(text, "$LAST_SUSPEND_TIME", toSecondString(date), urlEncode);
		}
		if (text.indexOf("$NOW") >= 0) {
			text = replace(text, "$NOW", toSecondString(new Date()), urlEncode);
		}
		if (text.indexOf("$NOTIFICATION_TOKEN") >= 0) {
			text = replace(text, "$NOTIFICATION_TOKEN", this.getNotificationToken(), urlEncode);
		}
		if (text.indexOf("$MANAGED_DEVICE_ID") >= 0) {
			// The managed device ID and mail address come from AppConfig and are looked up only
			// when their placeholder appears.
			String managedDeviceId = AppConfig.Companion.getOrCreate(context).getManagedDeviceId();
			text = replace(text, "$MANAGED_DEVICE_ID", StringUtils.toString(managedDeviceId, ""), urlEncode);
		}
		if (text.indexOf("$MAIL_ADDRESS") >= 0) {
			String mailAddress = AppConfig.Companion.getOrCreate(context).getMailAddress();
			text = replace(text, "$MAIL_ADDRESS", StringUtils.toString(mailAddress, ""), urlEncode);
		}
		return text;
	}

	/**
	 * Exact division by 1000 keeps the milliseconds as a fraction. For example, 1500 ms gives
	 * "1.5" and 2000 ms gives "2". Division by 1000 always terminates, so BigDecimal never throws
	 * here.
	 */
	private String toSecondString(Date date) {
		if (date == null) {
			return "";
		}
		long lastSuspendTime = date.getTime();
		return new BigDecimal(lastSuspendTime).divide(new BigDecimal(1000)).toString();
	}

	/**
	 * Every endpoint call sends the same full set of identity fields, expanded from the account
	 * values because menuDto is null. The server therefore always sees the current user, device
	 * and tenant.
	 */
	public void getJsonText(String url, AsyncCallback<String> callback) {
		String body = replaceParams("loginName=$LOGIN_NAME&" + "loginPassword=$LOGIN_PASSWORD&" + "terminalId=$TERMINAL_ID&" + "tenantCode=$TENANT_CODE&" + "model=$MODEL&" + "telNo=$TEL_NO&" + "osType=$OS_TYPE&" + "autoAcceptPassword=$AUTO_ACCEPT_PASSWORD&" + "autoAcceptPeriod=$AUTO_ACCEPT_PERIOD&" + "clientVersion=$REP_KEY_CLIENT_VERSION&" + "logoutType=$LOGOUT_TYPE&" + "lastSuspendTime=$LAST_SUSPEND_TIME&" + "now=$NOW&" + "notificationToken=$NOTIFICATION_TOKEN&" + "rawLoginPassword=$RAW_LOGIN_PASSWORD&" + "managedDeviceId=$MANAGED_DEVICE_ID&" + "mailAddress=$MAIL_ADDRESS", null);
		getJsonText(url, body, callback);
	}

	/**
	 * A null callback is allowed and makes the call fire-and-forget, as logout uses it. An invalid
	 * URL is reported before any request is built.
	 */
	public void getJsonText(String url, String body, AsyncCallback<String> callback) {
		if (!URL.isValid(url)) {
			if (callback != null) {
				callback.onException(new IllegalServerAddressException());
			}
			return;
		}

		Charset charset = Charset.forName("UTF-8");
		Headers headers = new Headers();
		// The length is counted in UTF-8 bytes, not characters. For example, "é" counts as 2.
		headers.addHeader("Content-Length", String.valueOf(body.getBytes(charset).length));

		InputStreamRequestBody requestBody = new InputStreamRequestBody(body, charset, headers);

		// リクエストの作成
		Request request = new Request(url, "POST", headers, requestBody);

		try {
			httpClient.callAsync(request, new com.norsatix.http_client.AsyncCallback() {
				@Override
				public void onError(Request request, IOException e) {
					if (callback != null) {
						callback.onException(e);
					}
				}

				@Override
				public void onResponse(Response response) throws IOException {
					if (callback != null) {
						try {
							callback.onResult(response.getBody().asString(response.getHeaders().getContentType()));
						} catch (Exception e) {
							Log.e("EXGATE_LIB", "Error calling com.norsatix.exgate.lib.api.async.AsyncCallback#onResult()", e);
							callback.onException(e);
						}
					}
				}
			});
		} catch (RequestInitializeException e) {
			if (callback != null) {
				callback.onException(e);
			}
		}
	}

	/**
	 * Writes the three fields directly, bypassing the setters, so nothing is persisted and the
	 * menu cache is left alone. The request body then carries these values.
	 */
	@SuppressWarnings("unchecked")
	public void isValidUserNameAndPassword(String tenantCode, String loginName, String loginPassword, AsyncCallback<Map<?, ?>> callback) {
		this.tenantCode = tenantCode;
		this.loginName = loginName;
		this.loginPassword = loginPassword;
		String url = String.format("%s/%s", this.getServerUrl(), "isValidUserNameAndPassword");
		this.getJsonText(url, new AsyncCallback<String>() {
			@Override
			public void onResult(String text) {
				Map<?, ?> json = JSON.decode(text, Map.class);
				callback.onResult(json);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * The reply body is ignored. Only transport or HTTP errors reach onException.
	 */
	public void registTerminal(AsyncCallback<Void> callback) {
		String url = String.format("%s/%s", this.getServerUrl(), "registTerminal");
		this.getJsonText(url, new AsyncCallback<String>() {
			@Override
			public void onResult(String text) {
				callback.onResult(null);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * The design code is persisted. A reply without the key stores null, and getDesignCode then
	 * falls back to the cache or "".
	 */
	public void loadDesignCode(AsyncCallback<Void> callback) {
		String url = String.format("%s/%s", this.getServerUrl(), "loadDesignCode");
		this.getJsonText(url, new AsyncCallback<String>() {
			@Override
			public void onResult(String text) {
				Map<?, ?> json = JSON.decode(text, Map.class);
				setDesignCode((String) json.get(OGJsonKeys.JSON_KEY_DESIGN_CODE));
				if (callback != null) {
					callback.onResult(null);
				}
			}

			@Override
			public void onException(Exception e) {
				if (callback != null) {
					callback.onException(e);
				}
			}
		});
	}

	/**
	 * Returns "" rather than null when neither the field nor the cache holds a value, and keeps
	 * the result in the field.
	 */
	public String getDesignCode() {
		if (this.designCode == null) {
			String cache = StringUtils.toString(this.getCache("og.design.code"));
			this.designCode = cache == null ? "" : cache;
		}
		return this.designCode;
	}

	private void setDesignCode(String designCode) {
		this.designCode = designCode;
		setCache("og.design.code", designCode);
	}

	/**
	 * Forces the next getTimeoutSecond to ask the server.
	 */
	public void clearTimeoutSecondCache() {
		this.deleteMemCache("og.timeout");
	}

	/**
	 * Only the exact string "YES" gives true. A missing key or any other value gives false.
	 */
	public void userAndTerminalRegisted(AsyncCallback<Boolean> callback) {
		String url = String.format("%s/%s", this.getServerUrl(), "userAndTerminalRegisted");
		this.getJsonText(url, new AsyncCallback<String>() {
			@Override
			public void onResult(String text) {
				Map<?, ?> json = JSON.decode(text, Map.class);
				Object userAndTerminalRegisted = json.get(OGJsonKeys.JSON_KEY_USER_AND_TERMINAL_REGISTED);
				if (!"YES".equals(userAndTerminalRegisted)) {
					callback.onResult(false);
					return;
				}
				callback.onResult(true);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * Sent with no callback, so failures are silently dropped. logoutType stays set for later
	 * requests.
	 */
	public void logout(String logoutType) {
		this.logoutType = logoutType;
		String url = String.format("%s/%s", this.getServerUrl(), "logout");
		this.getJsonText(url, null);
	}

	/**
	 * Loads siteUrl with GET after the same placeholder expansion doPost applies.
	 */
	public void loadSiteUrlOnly(WebView wv, MenuDto menuDto) {
		String url = menuDto.siteUrl;
		url = decorateURL(menuDto, url);
		wv.loadUrl(url);
	}

	public String getProxyForwardURLAsReverseDynamic() {
		return this.getProxyForwardURL().replace("http://", "https://");
	}

	public String getProxyForwardURL() {
		return (String) this.getMemCache("og.proxy.forward.url");
	}

	/**
	 * All four conditions must hold: the menu wants a proxy, the server enables the option, the
	 * tenant uses it, and a forward URL is cached.
	 */
	public boolean proxyForwardEnabled(MenuDto menuDto) {
		return menuDto.useProxy && enableProxyOption() && useProxyOption() && !StringUtils.isEmpty(getProxyForwardURL());
	}

	/**
	 * INTEGRATION requires forward settings stored by loadProxyForwardSettings, which doLogin runs
	 * only when both proxy options are on.
	 */
	public boolean useProxyForwardAsReverseDynamic(MenuDto menuDto) {
		if (!proxyForwardEnabled(menuDto)) {
			return false;
		}
		return getProxyForwardType() == ProxyForwardType.INTEGRATION;
	}

	/**
	 * A missing or blank type in the stored settings counts as MITM, so this is the default
	 * forwarding mode.
	 */
	public boolean useProxyForward(MenuDto menuDto) {
		if (!proxyForwardEnabled(menuDto)) {
			return false;
		}
		return getProxyForwardType() == ProxyForwardType.MITM;
	}

	public String getProxyUserId() {
		return (String) this.getMemCache("og.proxy.user");
	}

	public String getProxyPassword() {
		return (String) this.getMemCache("og.proxy.pass");
	}

	public Boolean enableProxyOption() {
		return castToBoolean(this.getMemCache("og.proxy.enable"));
	}

	public Boolean useProxyOption() {
		return castToBoolean(this.getMemCache("og.proxy.use"));
	}

	public Boolean storePassword() {
		return castToBoolean(this.getMemCache("og.store.password"));
	}

	/**
	 * Null becomes the given default. Any non-Boolean value throws ClassCastException.
	 */
	private Boolean castToBoolean(Object object) {
		return castToBoolean(object, false);
	}

	private Boolean castToBoolean(Object object, Boolean defaultValue) {
		return object == null ? defaultValue : (Boolean) object;
	}

	/**
	 * For example, model "X" on Android release 14 gives "X(14)".
	 */
	public String getModelString() {
		return Build.MODEL + "(" + Build.VERSION.RELEASE + ")";
	}

	public String getAutoAcceptPassword() {
		return autoAcceptPassword;
	}

	public void setAutoAcceptPassword(String autoAcceptPassword) {
		this.autoAcceptPassword = autoAcceptPassword;
	}

	public String getAutoAcceptPeriod() {
		return autoAcceptPeriod;
	}

	public void setAutoAcceptPeriod(String autoAcceptPeriod) {
		this.autoAcceptPeriod = autoAcceptPeriod;
	}

	/**
	 * The field wins over the cache. A value read from the cache is returned without being copied
	 * into the field.
	 */
	public Date getLastSuspendTime() {
		if (lastSuspendTime != null) {
			return lastSuspendTime;
		}

		Date fromCache = (Date) getCache("og.last.suspend.time");
		if (fromCache != null) {
			Log.d("EXGATE_LIB", "lastSuspendTime from cache: " + getSimpleDateFormat().format(fromCache));
		}
		return fromCache;
	}

	/**
	 * Keeps the time both in memory and in the persistent cache, so it survives a restart.
	 */
	public void setLastSuspendTime(Date lastSuspendTime) {
		this.lastSuspendTime = lastSuspendTime;
		Log.d("EXGATE_LIB", "setLastSuspendTime: " + getSimpleDateFormat().format(lastSuspendTime));

		setCache("og.last.suspend.time", lastSuspendTime);
	}

	private SimpleDateFormat getSimpleDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
	}

	/**
	 * Marks setup as not finished before anything else, so an interrupted setup is not treated as
	 * complete. The steps are passed to the waterfall in order: server URL, field presence,
	 * credentials, tenant code, terminal registration only if not yet registered, and design code.
	 */
	public void doSetup(String serverUrl, String tenantCode, String loginName, String loginPassword, boolean biometricsLogin, AsyncCallback<APIResult> callback) {

		ExgateContext.Instance.getOrCreate(this.context).setSetupFinished(new SetupFinished(false, context));

		apiResult = new APIResult();

		Async.Task serverUrlCheck = new Async.Task() {
			@Override
			public void run(AsyncCallback<Boolean> callback1) {
				setServerUrlToApi(serverUrl, callback1);
			}
		};
		Async.Task fieldValueCheck = new Async.Task() {
			@Override
			public void run(AsyncCallback<Boolean> callback1) {
				checkAllFieldValueProvided(tenantCode, loginName, loginPassword, callback1);
			}
		};
		Async.Task userAndPasswordCheck = new Async.Task() {
			@Override
			public void run(AsyncCallback<Boolean> callback1) {
				checkUserAndPassword(tenantCode, loginName, loginPassword, callback1);
			}
		};
		Async.Task tenantCodeCheck = new Async.Task() {
			@Override
			public void run(AsyncCallback<Boolean> callback1) {
				setTenantCodeToApi(tenantCode, callback1);
			}
		};
		Async.Task notRegisteredCheck = new Async.Task() {
			@Override
			public void run(AsyncCallback<Boolean> callback1) {
				userAndTerminalNotRegisted(callback1);
			}
		};
		Async.Task terminalRegistration = new Async.Task() {
			@Override
			public void run(AsyncCallback<Boolean> callback1) {
				registTerminalInfo(callback1);
			}
		};
		Async.Task designCodeLoad = new Async.Task() {
			@Override
			public void run(AsyncCallback<Boolean> callback1) {
				loadDesignCodeToApi(callback1);
			}
		};
		Async.waterfall(new Async.Task[] {serverUrlCheck, fieldValueCheck, userAndPasswordCheck, tenantCodeCheck, Async.ifTask(notRegisteredCheck, terminalRegistration), designCodeLoad}, new AsyncCallback<Boolean>() {
			@Override
			public void onResult(Boolean b) {
				// Only a successful run persists state. The login name is forced into the
				// persistent cache, and the biometric choice is saved. The stored password is
				// reset to "" and replaced by the real one only for biometric login. The in-memory
				// password is cleared, and setup is then marked finished.
				if (b) {
					setLoginNameToCache();
					new Biometric(context).setEnabled(biometricsLogin);
					setLoginPasswordToCache("");
					if (biometricsLogin) {
						setLoginPasswordToCache(loginPassword);
					}
					clearLoginPassword();
					ExgateContext.Instance.getOrCreate(context).setSetupFinished(new SetupFinished(true, context));
				}
				// The caller always gets apiResult here, whether or not setup succeeded.
				callback.onResult(apiResult);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * An empty URL fails with SETUP_SERVER_URL_EMPTY without a request. A rejected or unreachable
	 * server becomes INVALID_SERVER_URL through onResult(false) rather than onException.
	 */
	private void setServerUrlToApi(String serverUrl, AsyncCallback<Boolean> callback) {
		if (StringUtils.isEmpty(serverUrl)) {
			apiResult.errorCode = APIErrorCode.SETUP_SERVER_URL_EMPTY;
			apiResult.error = true;
			callback.onResult(false);
			return;
		}
		this.setServerUrl(serverUrl, new AsyncCallback<Void>() {
			@Override
			public void onResult(Void v) {
				callback.onResult(true);
			}

			@Override
			public void onException(Exception e) {
				Log.e("EXGATE_LIB", e.getMessage(), e);
				apiResult.errorCode = APIErrorCode.INVALID_SERVER_URL;
				apiResult.error = true;
				callback.onResult(false);
			}
		});
	}

	/**
	 * All three values must be non-empty. This check runs after the server URL step and before any
	 * credential request.
	 */
	private void checkAllFieldValueProvided(String tenantCode, String loginName, String loginPassword, AsyncCallback<Boolean> callback) {
		if (StringUtils.isEmpty(loginName) || StringUtils.isEmpty(loginPassword) || StringUtils.isEmpty(tenantCode)) {
			apiResult.errorCode = APIErrorCode.SETUP_LOGIN_NAME_OR_PASSWORD_OR_TENANT_CODE_EMPTY;
			apiResult.error = true;
			callback.onResult(false);
			return;
		}
		callback.onResult(true);
	}

	private void checkUserAndPassword(String tenantCode, String loginName, String loginPassword, AsyncCallback<Boolean> callback) {
		this.isValidUserNameAndPassword(tenantCode, loginName, loginPassword, new AsyncCallback<Map<?, ?>>() {
			@Override
			public void onResult(Map<?, ?> map) {
				// Anything other than "YES", including a null map, fails with SETUP_AUTH_FAILURE
				// and keeps the server's message for display.
				boolean b = (map != null && "YES".equals(map.get(OGJsonKeys.JSON_KEY_IS_VALID_USER_NAME_AND_PASSWORD)));
				if (!b) {
					String serverMessage = map == null ? null : (String) map.get(OGJsonKeys.JSON_KEY_CHECK_RESULT_MESSAGE);
					apiResult.serverMessage = serverMessage;
					apiResult.errorCode = APIErrorCode.SETUP_AUTH_FAILURE;
					apiResult.error = true;
				}
				callback.onResult(b);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * Unlike the server URL step, a rejected tenant code is passed on as an exception, not as an
	 * APIResult code.
	 */
	private void setTenantCodeToApi(String tenantCode, AsyncCallback<Boolean> callback) {
		setTenantCode(tenantCode, new AsyncCallback<Void>() {
			@Override
			public void onResult(Void v) {
				callback.onResult(true);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * Inverts the registration answer so the conditional step registers the terminal only when the
	 * server says it is not registered yet.
	 */
	private void userAndTerminalNotRegisted(AsyncCallback<Boolean> callback) {
		userAndTerminalRegisted(new AsyncCallback<Boolean>() {
			@Override
			public void onResult(Boolean b) {
				callback.onResult(!b);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * Reports true after any successful reply, because registTerminal ignores the body.
	 */
	private void registTerminalInfo(AsyncCallback<Boolean> callback) {
		registTerminal(new AsyncCallback<Void>() {
			@Override
			public void onResult(Void v) {
				callback.onResult(true);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	private void loadDesignCodeToApi(AsyncCallback<Boolean> callback) {
		loadDesignCode(new AsyncCallback<Void>() {
			@Override
			public void onResult(Void v) {
				callback.onResult(true);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * setLoginName ignores a repeated value, so setting "" first makes the second call really
	 * write the name to the persistent cache. As a side effect, the menu cache is cleared.
	 */
	private void setLoginNameToCache() {
		String loginNameTemp = getLoginName();
		setLoginName("");
		setLoginName(loginNameTemp);
	}

	/**
	 * Uses "" because setLoginPassword ignores null.
	 */
	private void clearLoginPassword() {
		setLoginPassword("");
	}

	public void setLoginPasswordToCache(String password) {
		setCache("og.login.password", password);
	}

	// ユーザー名・パスワードを使用してログインする
	public void doLogin(String loginName, String loginPassword, AsyncCallback<APIResult> callback) {
		apiResult = new APIResult();
		if (StringUtils.isEmpty(loginName) || StringUtils.isEmpty(loginPassword)) {
			apiResult.errorCode = APIErrorCode.LOGIN_LOGIN_NAME_OR_PASSWORD_EMPTY;
			apiResult.error = true;
			callback.onResult(apiResult);
			return;
		}

		// ユーザ名とパスワードをインスタンスに保持.
		setLoginName(loginName);
		setLoginPassword(loginPassword);

		Async.Task login = new Async.Task() {
			@Override
			public void run(AsyncCallback<Boolean> callback1) {
				OpenGateAPI.this.login(new AsyncCallback<Map<String, Object>>() {
					@Override
					public void onResult(Map<String, Object> map) {
						String checkResultMessage = (String) map.get("checkResultMessage");
						apiResult.serverMessage = checkResultMessage;
						if (!isSuccess(map)) {
							apiResult.errorCode = APIErrorCode.LOGIN_FAILURE;
							apiResult.error = true;
							callback1.onResult(false);
							return;
						}
						callback1.onResult(true);
					}

					// Without a result code, success means a menu list came back. With a code, it
					// must start with "SUCCESS". For example, "SUCCESS_01" passes and "ERROR_01"
					// fails.
					private boolean isSuccess(Map<String, Object> map) {
						String checkResultCode = (String) map.get("checkResultCode");
						if (checkResultCode == null) {
							return map.get("menu") != null;
						}
						return checkResultCode.startsWith("SUCCESS");
					}

					@Override
					public void onException(Exception e) {
						// An invalid server address is reported as INVALID_SERVER_URL in
						// apiResult. Other errors go on as exceptions.
						if (e instanceof IllegalServerAddressException) {
							apiResult.errorCode = APIErrorCode.INVALID_SERVER_URL;
							apiResult.error = true;
							callback1.onResult(false);
							return;
						}
						callback1.onException(e);
					}
				});
			}
		};

		Async.Task designCodeLoad = new Async.Task() {
			@Override
			public void run(AsyncCallback<Boolean> callback1) {
				loadDesignCode(new AsyncCallback<Void>() {
					@Override
					public void onResult(Void v) {
						callback1.onResult(true);
					}

					@Override
					public void onException(Exception e) {
						callback1.onException(e);
					}
				});
			}
		};

		Async.Task timeout = new Async.Task() {
			@Override
			public void run(AsyncCallback<Boolean> callback1) {
				// The timeout is cleared first so the value cached for this login is the one the
				// server gives now.
				clearTimeoutSecondCache();
				getTimeoutSecond(new AsyncCallback<Long>() {
					@Override
					public void onResult(Long aLong) {
						callback1.onResult(true);
					}

					@Override
					public void onException(Exception e) {
						callback1.onException(e);
					}
				});
			}
		};

		Async.Task proxySettings = new Async.Task() {
			@Override
			public void run(AsyncCallback<Boolean> callback1) {
				// Proxyが有効化を判定
				if (!enableProxyOption() | !useProxyOption()) {
					callback1.onResult(true);
					return;
				}
				loadProxyForwardSettings(new AsyncCallback<Void>() {
					@Override
					public void onResult(Void v) {
						callback1.onResult(true);
					}

					@Override
					public void onException(Exception e) {
						callback1.onException(e);
					}
				});
			}
		};

		Async.Task uploaderConfig = new Async.Task() {
			@Override
			public void run(AsyncCallback<Boolean> callback1) {
				loadUploaderConfig(new AsyncCallback<Void>() {
					@Override
					public void onResult(Void v) {
						callback1.onResult(true);
					}

					@Override
					public void onException(Exception e) {
						callback1.onException(e);
					}
				});
			}
		};

		Async.waterfall(new Async.Task[] {login, designCodeLoad, timeout, proxySettings, uploaderConfig}, new AsyncCallback<Boolean>() {
			@Override
			public void onResult(Boolean b) {
				// The caller receives apiResult for every completed run and must check its error
				// flag.
				callback.onResult(apiResult);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * Uses the standard identity body, so the server returns data for the current user and device.
	 */
	public void getNotificationData(AsyncCallback<Map<String, ?>> callback) {
		String url = String.format("%s/%s", this.getServerUrl(), "notification/data");
		this.getJsonText(url, new AsyncCallback<String>() {
			@Override
			public void onResult(String text) {
				@SuppressWarnings("unchecked")
				Map<String, ?> json = JSON.decode(text, Map.class);
				callback.onResult(json);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * Builds a GET URL whose query holds the same identity fields as getJsonText's body. Each
	 * value is URL-encoded so characters such as & cannot split the query.
	 */
	public String getNotificationUrl() {
		String url = String.format("%s/%s", this.getServerUrl(), "notification/");
		String params = "?loginName=$LOGIN_NAME&" + "loginPassword=$LOGIN_PASSWORD&" + "terminalId=$TERMINAL_ID&" + "tenantCode=$TENANT_CODE&" + "model=$MODEL&" + "telNo=$TEL_NO&" + "osType=$OS_TYPE&" + "autoAcceptPassword=$AUTO_ACCEPT_PASSWORD&" + "autoAcceptPeriod=$AUTO_ACCEPT_PERIOD&" + "clientVersion=$REP_KEY_CLIENT_VERSION&" + "logoutType=$LOGOUT_TYPE&" + "lastSuspendTime=$LAST_SUSPEND_TIME&" + "now=$NOW&" + "notificationToken=$NOTIFICATION_TOKEN&" + "rawLoginPassword=$RAW_LOGIN_PASSWORD&" + "managedDeviceId=$MANAGED_DEVICE_ID&" + "mailAddress=$MAIL_ADDRESS";
		return replaceParams(url + params, null);
	}

	/**
	 * Holds the login default until setContentSetting replaces it with a menu's value.
	 */
	public CopyTextType copyTextType() {
		return (CopyTextType) this.getMemCache("og.browser.copy.to.clipboard");
	}

	/**
	 * These default to true when login has not stored a flag, matching the defaults login uses.
	 */
	public Boolean canCaptureScreen() {
		return castToBoolean(this.getMemCache("og.capture.flag"), true);
	}

	public Boolean canUploadFile() {
		return castToBoolean(this.getMemCache("og.upload.flag"), true);
	}

	/**
	 * Login stores a fixed default when the server sends none. Before login this returns null.
	 */
	public String getAddUserAgent() {
		return (String) this.getMemCache("og.add.user.agent");
	}

	/**
	 * Kept per session and sent as $NOTIFICATION_TOKEN in every later request.
	 */
	public void setNotificationToken(String token) {
		setMemCache("og.notification.token", token);
	}

	public String getNotificationToken() {
		return (String) this.getMemCache("og.notification.token");
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	/**
	 * Splits the cached text on newlines and trims each line. For example, " a \n b " gives ["a",
	 * "b"], while "a\n\nb" gives ["a", "", "b"]. A missing or blank value gives an empty list.
	 */
	public List<String> getAttachmentUrlList() {
		String attachmentUrlList = (String) this.getMemCache("og.attachment.url.list");
		if (attachmentUrlList != null) {
			attachmentUrlList = attachmentUrlList.trim();
		}
		if (StringUtils.isEmpty(attachmentUrlList)) {
			return new ArrayList<>();
		}
		String[] urls = attachmentUrlList.split("\n");
		List<String> list = new ArrayList<>();
		for (String url : urls) {
			list.add(url.trim());
		}
		return list;
	}

	/**
	 * The cached value is unboxed, so this may be called only after login has stored the flag.
	 */
	public boolean shouldTransformHttpToHttps() {
		return (boolean) this.getMemCache("og.should.transform.http.to.https");
	}

	/**
	 * Every failure path, including a null URL, a transport error, a bad decrypt or bad JSON, ends
	 * in onResult with an empty map, never onException. The reply body is Base64-decoded,
	 * decrypted with the same AES128 scheme as decodePassword, then parsed as JSON.
	 */
	public void getProxySettings(String proxySettingUrl, AsyncCallback<Map<?, ?>> callback) {
		if (proxySettingUrl == null) {
			callback.onResult(new HashMap<>());
			return;
		}

		HTTPClient.Config config = createHTTPClientConfig();
		HTTPClient httpClient = new HTTPClient(config);

		Request request = new Request(proxySettingUrl, "GET");
		// This header marks the GET as a request for the forwarding settings rather than a proxied
		// page load.
		request.addHeader("X-Exgate-Request-Settings", "1");

		try {
			httpClient.callAsync(request, new com.norsatix.http_client.AsyncCallback() {
				@Override
				public void onError(Request request, IOException e) {
					Log.w("EXGATE_LIB", "Error in OpenGateAPI#getProySettings()", e);
					callback.onResult(new HashMap<>());
				}

				@Override
				public void onResponse(Response response) throws IOException {
					try {
						String body = AES128.decrypt(Base64.decode(response.getBody().asString(response.getHeaders().getContentType())), "YOUR_AES128_KEY_");
						Map<?, ?> map = JSON.decode(body, Map.class);
						callback.onResult(map);
					} catch (Exception e) {
						Log.w("EXGATE_LIB", e);
						callback.onResult(new HashMap<>());
					}
				}
			});
		} catch (RequestInitializeException e) {
			Log.w("EXGATE_LIB", "Error initializing HTTP request", e);
			callback.onResult(new HashMap<>());
		}
	}

	/**
	 * Stores the map, which may be empty, under the key that getProxyForwardType and
	 * getProxyForwardAuthHeaderKey read. Those two must run after this call.
	 */
	public void loadProxyForwardSettings(AsyncCallback<Void> callback) {
		String proxySettingUrl = getProxyForwardURL();
		this.getProxySettings(proxySettingUrl, new AsyncCallback<Map<?, ?>>() {
			@Override
			public void onResult(Map<?, ?> map) {
				setMemCache("og.proxy.forward.settings", map);
				callback.onResult(null);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * A new Uploader is built on each call. Its result is reduced to success or exception for the
	 * doLogin waterfall.
	 */
	public void loadUploaderConfig(AsyncCallback<Void> callback) {
		Uploader uploader = new Uploader(context);
		uploader.loadConfigForJava(new AsyncCallback<Void>() {
			@Override
			public void onResult(Void v) {
				callback.onResult(null);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * Proxyの認証情報を保持する為の、Http Header Keyを取得。
	 *
	 * @param proxyForwardSettings ダイナミック連携設定のJSON
	 */
	private String getProxyAuthHeaderKey(Map<?, ?> proxyForwardSettings) {
		// The android entry takes priority over default, and "user-agent" is the fallback at every
		// level. For example, {"authHeaderKeys":{"default":["X-Auth"]}} gives "X-Auth".
		Map<?, ?> authHeaderKeys = (Map<?, ?>) proxyForwardSettings.get("authHeaderKeys");
		if (authHeaderKeys == null) {
			return "user-agent";
		}

		Object androidSetting = authHeaderKeys.get("android");
		if (androidSetting != null) {
			return getProxyAuthHeaderKeyFrom(androidSetting, "user-agent");
		}

		Object defaultSetting = authHeaderKeys.get("default");
		if (defaultSetting != null) {
			return getProxyAuthHeaderKeyFrom(defaultSetting, "user-agent");
		}

		return "user-agent";
	}

	/**
	 * A list gives its first element and a string gives itself, both trimmed. A blank result, null
	 * or any other type falls back to the default.
	 */
	private String getProxyAuthHeaderKeyFrom(Object object, String defaultValue) {
		if (object instanceof List) {
			@SuppressWarnings("unchecked")
			String ret = ((List<String>) object).get(0);
			if (ret != null) {
				ret = ret.trim();
			}
			if (ret != null && !"".equals(ret)) {
				return ret;
			}
		} else if (object instanceof String) {
			String ret = (String) object;
			if (ret != null) {
				ret = ret.trim();
			}
			if (ret != null && !"".equals(ret)) {
				return ret;
			}
		}
		return defaultValue;
	}

	/**
	 * Reads the settings stored by loadProxyForwardSettings. An empty map leads to "user-agent".
	 */
	public String getProxyForwardAuthHeaderKey() {
		@SuppressWarnings("unchecked")
		Map<String, ?> proxyForwardSettings = (Map<String, ?>) this.getMemCache("og.proxy.forward.settings");
		return this.getProxyAuthHeaderKey(proxyForwardSettings);
	}

	/**
	 * A missing or blank type gives MITM. Any other value is mapped by ProxyForwardType.fromString
	 * after trimming.
	 */
	public ProxyForwardType getProxyForwardType() {
		@SuppressWarnings("unchecked")
		Map<String, ?> proxyForwardSettings = (Map<String, ?>) this.getMemCache("og.proxy.forward.settings");
		String type = (String) proxyForwardSettings.get("type");
		if (type != null) {
			type = type.trim();
		}
		if (type == null || "".equals(type)) {
			return ProxyForwardType.MITM;
		}
		return ProxyForwardType.fromString(type);
	}

	/**
	 * The reply body is ignored. The identity fields in the body are what the server uses to
	 * update its terminal record.
	 */
	public void updateTerminal(AsyncCallback<Void> callback) {
		String url = String.format("%s/%s", this.getServerUrl(), "updateTerminal");
		this.getJsonText(url, new AsyncCallback<String>() {
			@Override
			public void onResult(String text) {
				callback.onResult(null);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * The event fields are appended to the query without encoding, and the standard identity body
	 * is still sent. URL.isValid checks the whole assembled string.
	 */
	public void networkEventFileUpload(String fileName, int fileSize, int contentsId, String url, AsyncCallback<Void> callback) {
		String apiUrl = String.format("%s/%s", this.getServerUrl(), "networkEvent/fileUpload");
		apiUrl += "?fileName=" + fileName;
		apiUrl += "&fileSize=" + fileSize;
		apiUrl += "&contentsId=" + contentsId;
		apiUrl += "&url=" + url;
		this.getJsonText(apiUrl, new AsyncCallback<String>() {
			@Override
			public void onResult(String text) {
				callback.onResult(null);
			}

			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * Overwrites the session-wide flags with this menu's values. canCaptureScreen, canUploadFile
	 * and copyTextType, along with getContents' defaults for menus without their own setting, then
	 * follow the last menu passed here until the next login.
	 */
	public void setContentSetting(MenuDto menuDto) {
		setMemCache("og.browser.copy.to.clipboard", menuDto.copyToClipboardType);
		setMemCache("og.capture.flag", menuDto.canScreenCapture);
		setMemCache("og.upload.flag", menuDto.canFileUpload);
	}

}
