/*
 * Keeps the SDK's shared runtime state in one eagerly created singleton. That state covers the
 * server URLs and target host, in-memory credentials, values persisted in the private
 * "private_config" SharedPreferences, string resources looked up by name, a common-settings cache
 * with a one-hour expiry, a hashed device identifier and a saved deep-link Uri. init must run
 * before any method that touches appContext or sharedPref, because both stay null until then.
 * Callers reach the state through getInstance.
 */
package jp.renlarix.platform.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.renlarix.platform.android.SnwInternalDefine;
import jp.renlarix.platform.android.api.SnwCommonSetting;
import jp.renlarix.platform.android.common.SnwAccessToken;
import jp.renlarix.platform.android.common.SnwApp;
import jp.renlarix.platform.android.common.SnwHelpers;
import jp.renlarix.platform.android.common.SnwLogUtils;

/**
 * Hold informations typically about something related to SnwApp.
 */
public class SnwCore {
	// Common setting keys.
	public static final String COMMON_SETTING_AVATARSHOP_URL = "avatarshop_url";
	public static final String COMMON_SETTING_COIN_COMPLETE_URL = "coin_complete_url";
	public static final String COMMON_SETTING_COIN_SELECT_URL = "coin_select_url";
	public static final String COMMON_SETTING_FRIEND_REQUEST_URL = "friend_request_url";
	public static final String COMMON_SETTING_GROUP_URL = "group_url";
	public static final String COMMON_SETTING_HEADER_URL = "header_url";
	public static final String COMMON_SETTING_INQUIRY_URL = "inquiry_url";
	public static final String COMMON_SETTING_INVITE_URL = "invite_url";
	public static final String COMMON_SETTING_ITEM_COMPLETE_URL = "item_complete_url";
	public static final String COMMON_SETTING_ITEM_CONFIRM_URL = "item_confirm_url";
	public static final String COMMON_SETTING_LOGIN_URL = "login_url";
	public static final String COMMON_SETTING_MESSAGE_URL = "message_url";
	public static final String COMMON_SETTING_MYPAGE_URL = "mypage_url";
	public static final String COMMON_SETTING_REGISTER_URL = "register_url";
	public static final String COMMON_SETTING_TRUSTED_DOMAIN = "trusted_domain";

	// Resource name.
	private static final String RES_NAME_APP_ID = "snw_app_id";
	/**
	 * These names are resolved at runtime through getString, so each one must exist as a string
	 * resource in the host app's package.
	 */
	private static final String RES_NAME_APP_NAME = "app_name";
	private static final String RES_NAME_LICENSE_KEY = "snw_license_key";
	private static final String RES_NAME_APPLICATION_SCHEME= "snw_app_scheme";
	private static final String RES_NAME_APP_GCM_SENDER_ID  = "snw_app_gcm_sender_id";
	private static final String RES_NAME_APP_GCM_LAUNCH_ACTIVITY  = "snw_app_gcm_launch_activity";

	/**
	 * This is static and set only by init, which stores the application context rather than the
	 * caller's context.
	 */
	private static Context appContext;
	/**
	 * These are assigned only by setRemoteServer and returned unchanged, except payTranUrl, which
	 * getPaymentTransactionUrl may format with the pfId.
	 */
	private String getIdentCodeUrl;
	private String updateIdentCodeUrl;
	private String payTranUrl;
	private String appEnvironment;
	/**
	 * identCode, secretKey and authCode live only in memory, so they are lost with the process,
	 * unlike the preference-backed values below.
	 */
	private String identCode;
	private String secretKey;
	private String authCode;
	/**
	 * The backup copies are independent of identCode and secretKey; clearIdentCodeAndSecretKey and
	 * clearAuthInfo leave them untouched.
	 */
	private String identCodeForBackup;
	private String secretKeyForBackup;

	private String targetHost;

	/**
	 * Opened by init with MODE_PRIVATE; every pref accessor dereferences it, so calling one before
	 * init throws NullPointerException.
	 */
	private SharedPreferences sharedPref;	
	private static final String PREF_KEY_COMMON = "private_config";
	/**
	 * Holds only a register or invite Uri, as filtered by setTmpOpenUri.
	 */
	private Uri tmpOpenUri;

	/* Single instance */
	private static final SnwCore instance = new SnwCore();

	private SnwCore() {
	}

	/**
	 * Replaces both appContext and the preferences handle on each call, so calling init again is
	 * harmless.
	 */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
		instance.sharedPref = appContext.getSharedPreferences(PREF_KEY_COMMON, Context.MODE_PRIVATE);	
	}

	/**
	 * SDK 実行に使用する api の URL を設定します。
	 * @param targetHostId このSDK実行に使用するAPIを提供しているホストを指定します。<br>
	 *        指定する値は{@link SnwApp.SnwTargetHostId}で指定されたものの中から選択してください。
	 * @param getIdentCodeUrl IdentCode取得APIへのURL
	 * @param updateIdentCodeUrl IdentCode,SecretKey更新APIへのURL
	 * @param payTranUrl アイテム購入履歴保存APIへのURL
	 */
	public void setRemoteServer(SnwApp.SnwTargetHostId targetHostId, String getIdentCodeUrl, String updateIdentCodeUrl, String payTranUrl) {
		// The URLs are stored as given without checks, and the host is mapped separately from
		// them.
		setTargetHost(targetHostId);
		this.getIdentCodeUrl = getIdentCodeUrl;
		this.updateIdentCodeUrl = updateIdentCodeUrl;
		this.payTranUrl = payTranUrl;

	}

	public static SnwCore getInstance() {
		return instance;
	}

	public void setIdentCode(String identCode) {
		this.identCode = identCode;
	}

	public String getIdentCode() {
		return identCode;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void clearIdentCodeAndSecretKey() {
		identCode = null;
		secretKey = null;
	}

	/**
	 * Clears authCode, the access token, identCode and secretKey, and removes the persisted pfId,
	 * registration id and saved app version. It leaves transactionId, the backups, the common
	 * settings and tmpOpenUri in place.
	 */
	public void clearAuthInfo() {
		authCode = null;
		snwAccessToken = null;
		removePrefString(KEY_PF_ID);
		removePrefString(KEY_REG_ID);
		removePrefString(KEY_APP_VERSION);
		clearIdentCodeAndSecretKey();
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getAuthCode() {
		return authCode;
	}

	private SnwAccessToken snwAccessToken; 

	public void setSnwAccessToken(SnwAccessToken snwAccessToken) {
		this.snwAccessToken = snwAccessToken;
	}

	public SnwAccessToken getSnwAccessToken() {
		return snwAccessToken;
	}

	static final String KEY_REG_ID = "registration_id";
	public String getRegistrationId() {
		return getPrefString(KEY_REG_ID, null);
	}

	public void setRegistrationId(String registrationId) {
		setPrefString(KEY_REG_ID, registrationId);
	}

	static final String KEY_APP_VERSION = "app_version";
	/**
	 * Returns 0 when nothing is stored, which includes the state right after clearAuthInfo removes
	 * the key.
	 */
	public int getSavedAppVersion() {
		return sharedPref.getInt(KEY_APP_VERSION, 0);
	}

	public void setAppVersion(int appVersion) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(KEY_APP_VERSION, appVersion);
		// commit writes synchronously, so the value is on disk before this returns.
		editor.commit();
	}

	static final String KEY_PF_ID = "pfId";
	public String getPfId() {
		return getPrefString(KEY_PF_ID, null);
	}

	public void setPfId(String pfId) {
		setPrefString(KEY_PF_ID, pfId);
	}

	static final String KEY_TRANSACTION_ID = "transactionId";
	public String getTransactionId() {
		return getPrefString(KEY_TRANSACTION_ID, null);
	}

	public void setTransactionId(String transactionId) {
		setPrefString(KEY_TRANSACTION_ID, transactionId);
	}

	/**
	 * All preference getters funnel through here; the getters above pass null as the default, so a
	 * missing key yields null.
	 */
	public String getPrefString(String prefKey, String defaultValue) {
		return sharedPref.getString(prefKey, defaultValue);
	}

	public void setPrefString(String prefKey, String value) {
		// Android treats putString with a null value like remove, so setting null deletes the key.
		// The value is also written to the debug log.
		sharedPref.edit().putString(prefKey, value).commit();
		SnwLogUtils.d(String.format("set string '%s' for key '%s'", value, prefKey));
	}

	public void removePrefString(String prefKey) {
		sharedPref.edit().remove(prefKey).commit();
	}

	public void clearPurchaseInfo() {
		// Passing null goes through setPrefString, which removes the transactionId key rather than
		// storing an empty value.
		setTransactionId(null);
	}

	public int getAppVersion() {
		try {
			// This reads SnwApp.getAppContext rather than this class's appContext, so it depends
			// on that context being set. NameNotFoundException is rethrown unchecked.
			PackageInfo packageInfo = SnwApp.getAppContext().getPackageManager()
					.getPackageInfo(SnwApp.getAppContext().getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * get applicationId from the string resources.
	 * @return
	 */
	public String getAppId() {
		return getString(RES_NAME_APP_ID);
	}

	/**
	 * get licenseKey from the string resources.
	 * @return
	 */
	public String getLicenseKey() {
		return getString(RES_NAME_LICENSE_KEY);
	}

	public void setTargetHost(SnwApp.SnwTargetHostId targetHostId) {
		// Each host id maps to one host string, and any id not listed falls back to
		// SNW_HOST_DEFAULT.
		switch(targetHostId) {
		case SNW_HOST_ID_0:
			targetHost = SnwInternalDefine.SNW_HOST_ELTEX;
			break;
		case SNW_HOST_ID_1:
			targetHost = "elt-api.platform.example";
			break;
		case SNW_HOST_ID_2: 
			targetHost = SnwInternalDefine.SNW_HOST_SGN_DEV;
			break;
		case SNW_HOST_ID_3:
			targetHost = SnwInternalDefine.SNW_HOST_SGN;
			break;
		case SNW_HOST_ID_4:
			targetHost = SnwInternalDefine.SNW_HOST_SGN_STG;
			break;
		default:
			targetHost = SnwInternalDefine.SNW_HOST_DEFAULT;
			break;
		}
	}

	public void setAppEnvironment(SnwApp.SnwAppEnvironment environment) {
		// Any environment not listed is treated as production, the same as SNW_APP_ENVIRONMENT_2.
		switch(environment) {
		case SNW_APP_ENVIRONMENT_0:
			appEnvironment = SnwInternalDefine.SNW_APP_ENVIRONMENT_DEVELOPMENT;
			break;
		case SNW_APP_ENVIRONMENT_1:
			appEnvironment = SnwInternalDefine.SNW_APP_ENVIRONMENT_STAGING;
			break;
		case SNW_APP_ENVIRONMENT_2: 
			appEnvironment = SnwInternalDefine.SNW_APP_ENVIRONMENT_PRODUCTION;
			break;
		default:
			appEnvironment = SnwInternalDefine.SNW_APP_ENVIRONMENT_PRODUCTION;
			break;
		}
	}

	public String getTargetHost() {
		return targetHost;
	}

	public String getAppEnvironment() {
		return appEnvironment;
	}

	public String getIdentCodeUrl() {
		return getIdentCodeUrl;
	}

	public String getUpdateIdentCodeUrl() {
		return updateIdentCodeUrl;
	}

	public String getPaymentTransactionUrl() {
		// Example: a template "/pay/%s" with pfId "123" gives "/pay/123"; a URL without "%s" is
		// returned as is. If the pfId is unset, String.format inserts "null".
		if(payTranUrl.contains("%s")) {
			return String.format(payTranUrl, this.getPfId());
		}
		else {
			return payTranUrl;
		}
	}


	/**
	 * get Application Scheme for displaying.
	 * @return
	 */
	public String getApplicationScheme() {
		return getString(RES_NAME_APPLICATION_SCHEME);
	}

	/**
	 * get application name.
	 * @return
	 */
	public String getAppName() {
		return getString(RES_NAME_APP_NAME);
	}

	public String getString(String name) {
		// getIdentifier returns 0 when no string with this name exists, and getString(0) then
		// throws Resources.NotFoundException.
		int resId = appContext.getResources().getIdentifier(name, "string", appContext.getPackageName());
		return appContext.getString(resId);
	}

	private int getDrawableResourceId(String name) {
		// Returns 0 when no drawable with this name exists in the app package.
		return appContext.getResources().getIdentifier(name, "drawable", appContext.getPackageName());
	}

	/**
	 * get application icon resource id.
	 * @return
	 */
	public int getApplicationIconId() {
		return getDrawableResourceId("ic_launcher");
	}

	public String getActivityNameLaunchFromNotification() {
		return getString(RES_NAME_APP_GCM_LAUNCH_ACTIVITY);
	}


	private Map<String,List<String> > commonSettings;
	/**
	 * Starting at 0 makes the cache count as expired on first use, so the first lookup triggers a
	 * load.
	 */
	private long commonSettingsExpired = 0;
	/**
	 * 60 × 60 × 1000 = 3,600,000 ms.
	 */
	private static final long expiredMillis = (60*60*1000);	// 1 hour

	/**
	 * add commonSettingValue.
	 * @param key
	 * @param value
	 */
	public void addCommonSetting(String key, String value) {
		// Null or empty values are dropped. Repeated values for one key are all kept in insertion
		// order, so a key can hold several entries.
		if(value == null || value.isEmpty()) {
			return;
		}

		if(commonSettings == null) {
			commonSettings = new HashMap<String,List<String> >();
		}

		List<String> valueList = commonSettings.get(key);
		if(valueList == null) {
			valueList = new ArrayList<String>();
			commonSettings.put(key, valueList);
		}
		valueList.add(value);
	}

	/**
	 * clear commonSettingValues, before a reload adds them again.
	 */
	public void clearCommonSetting() {
		// Dropping the map lets later addCommonSetting calls start a fresh one; lookups in between
		// return null.
		commonSettings = null;
	}

	/**
	 * get commonSettingValue
	 * @param key
	 * @return
	 */
	public List<String> getCommonSetting(String key) {
		List<String> resultValue = null;
		if(key != null) {
			// The expiry only moves forward through updateCommonSettingExpiredTime. Until that is
			// called, every lookup calls getCommonSettingApi again. The map is read right after
			// that call returns, in whatever state the call leaves it.
			if(this.isExpiredCommonSetting()) {
				SnwCommonSetting commonSetting = new SnwCommonSetting();
				commonSetting.getCommonSettingApi();
			}

			if(commonSettings != null) {
				resultValue = commonSettings.get(key);
			}
		}
		
		return resultValue;
	}

	/**
	 * identcode backup.
	 * @param identCode 
	 */
	public void setIdentCodeForBackup(String identCode) {
		this.identCodeForBackup = identCode;
	}

	/**
	 * get identCode backup.
	 * @return
	 */
	public String getIdentCodeForBackup() {
		return identCodeForBackup;
	}

	/**
	 * secretKey backup.
	 * @param secretKey 
	 */
	public void setSecretKeyForBackup(String secretKey) {
		this.secretKeyForBackup = secretKey;
	}

	/**
	 * get secretKey backup.
	 * @return
	 */
	public String getSecretKeyForBackup() {
		return secretKeyForBackup;
	}

	/**
	 * get firstValue by key
	 * @param key
	 * @return
	 */
	public String getFirstCommonSetting(String key) {
		String resultValue = null;
		// A null key, a missing key or an empty list all give null here.
		List<String> values = getCommonSetting(key);

		if(values != null) {
			if(!values.isEmpty())
				resultValue = values.get(0);

		}
		return resultValue;
	}

	/**
	 * return if CommonSetting is expired.
	 * @return
	 */
	public boolean isExpiredCommonSetting() {
		// Example: when the expiry is 10,000 and the clock reads 10,001, this returns true.
		return commonSettingsExpired < System.currentTimeMillis();
	}

	/**
	 * update CommonSettingExpiredTime.
	 */
	public void updateCommonSettingExpiredTime() {
		// Example: when the clock reads 5,000, the cache stays fresh until 3,605,000.
		commonSettingsExpired = System.currentTimeMillis() + expiredMillis;
	}

	/**
	 * Builds a hashed device identifier from the Android ID, device ID and model name.
	 * @return the identifier, or null if the Android ID or a hash is unavailable
	 */
	public String getDeviceIdentifier() {
		String deviceIdentifier = null;
		
		String modelName = Build.MODEL;
		SnwLogUtils.d("ModelName = "+ modelName);
		
		String deviceId = SnwHelpers.getDeviceId(appContext);
		SnwLogUtils.d("get DeviceID : " + deviceId);

		// A missing device id is replaced by an empty string, so only the Android ID is mandatory
		// and the serial becomes "androidId+".
		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = "";
		}

		// Android ID
		String androidId = SnwHelpers.getAndroidId(appContext);
		SnwLogUtils.d("get AndroidID : " + androidId);
		// Without an Android ID there is nothing unique to hash, so this returns null.
		if (androidId == null || androidId.isEmpty()) {
			return deviceIdentifier;
		}

		// Make Unique Value
		String serial = String.format("%s+%s", androidId, deviceId);
		String baseKey = SnwHelpers.hash(serial,modelName);
		
		if(baseKey == null || baseKey.isEmpty()) {
			return deviceIdentifier;
		}
		// This needs baseKey to have at least 10 characters, since substring(0,10) throws on
		// anything shorter.
		String keyChain = SnwHelpers.hash(baseKey, baseKey.substring(0,10));
		if(keyChain == null || keyChain.isEmpty()) {
			return deviceIdentifier;
		}
		// The third hash combines the previous two results, so the identifier changes if the
		// Android ID, device id or model changes.
		deviceIdentifier = SnwHelpers.hash(keyChain, baseKey); 
		SnwLogUtils.d("DeviceIdentifier : " + deviceIdentifier);
		
		
		return deviceIdentifier;
	}


	public String getDeviceInformation() {
		String deviceInformation = null;
		int androidVersion = Build.VERSION.SDK_INT;
		String model = Build.MODEL;
		String product = Build.PRODUCT;
		// Example: model "M1", product "p1" and SDK 30 give "M1+p1+30".
		deviceInformation = String.format(Locale.getDefault(),"%s+%s+%d", model, product, androidVersion); 
		SnwLogUtils.d("DeviceInformation : " + deviceInformation);
		return deviceInformation;
	}


	public String getSenderId() {
		return getString(RES_NAME_APP_GCM_SENDER_ID);
	}

	/**
	 * get NetworkInfo.
	 * @return
	 */
	public NetworkInfo getNetworkInfo() {
		// getActiveNetworkInfo returns null when no network is active, so callers must check the
		// result.
		ConnectivityManager cm = (ConnectivityManager)appContext.
				getSystemService(Context.CONNECTIVITY_SERVICE);

		return cm.getActiveNetworkInfo();
	}


	@SuppressLint("DefaultLocale")
	/**
	 * save uri if the uri is for register or invite.
	 * @param aTmpOpenUri
	 */
	public void setTmpOpenUri(Uri aTmpOpenUri) {
		// Only a null Uri clears the saved value here.
		if(aTmpOpenUri == null) {
			tmpOpenUri = aTmpOpenUri;
			return;
		}

		SnwLogUtils.d("opened with url : " + aTmpOpenUri.toString());
		String path = aTmpOpenUri.getPath();
		SnwLogUtils.d("path : " + path);

		// A Uri without a path leaves any previously saved Uri in place.
		if(path == null) {
			return;
		}
		
		// The path must match exactly, so "/register/" or "/Register" is ignored and the previous
		// value is kept.
		if((path.equals("/register") || path.equals("/invite"))) {
			this.tmpOpenUri = aTmpOpenUri;
		}
		
	}

	/**
	 * returns the saved register or invite Uri.
	 * @return
	 */
	public Uri getTmpOpenUri() {
		// Returns the last accepted register or invite Uri, or null after setTmpOpenUri(null).
		return tmpOpenUri;
	}

}
