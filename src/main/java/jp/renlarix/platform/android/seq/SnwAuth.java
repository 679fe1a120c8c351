/*
 * Runs the SDK's sign-in sequence. It starts with a device integrity check, a network check and an
 * optional Google Play license check, then gets an ident code, an auth code and an access token
 * from the platform's web API, storing each in the SnwCore singleton. After the token it loads
 * common settings and either runs GcmAsyncTask or fetches the user's own profile. It then recovers
 * any unconsumed in-app billing purchase and posts the auth-success notification. Most failures
 * become SnwError objects posted to SnwNotificationCenter rather than thrown, and the HTTP calls
 * here block their calling thread on a single-thread executor for up to WAIT_TIME_DEFAULT seconds.
 */
package jp.renlarix.platform.android.seq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.renlarix.platform.android.SnwInternalDefine;
import jp.renlarix.platform.android.api.SnwApiBase;
import jp.renlarix.platform.android.api.SnwCommonSetting;
import jp.renlarix.platform.android.api.SnwPeople;
import jp.renlarix.platform.android.api.common.SnwApiCallable;
import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.SnwResponseParser;
import jp.renlarix.platform.android.api.common.SnwResponseWithStatus;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.api.dto.SnwReceiptDto;
import jp.renlarix.platform.android.api.dto.SnwUserInfoDto;
import jp.renlarix.platform.android.common.SnwAccessToken;
import jp.renlarix.platform.android.common.SnwApp;
import jp.renlarix.platform.android.common.SnwHandlerForNotification;
import jp.renlarix.platform.android.common.SnwHelpers;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.common.SnwNotificationCenter;
import jp.renlarix.platform.android.common.SnwResult;
import jp.renlarix.platform.android.common.SnwServiceConnection;
import jp.renlarix.platform.android.gcm.GcmAsyncTask;
import jp.renlarix.platform.android.internal.SnwCore;
import jp.renlarix.platform.android.ui.SnwPaymentActivity;
import jp.renlarix.platform.android.ui.SnwWebViewActivity;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SnwAuth extends SnwApiBase {

	/**
	 * Callback handed to LicenseChecker. It carries the caller's options so that allow can carry
	 * on authenticating with them. Because dontAllow passes this same instance back into
	 * checkAccess, retryCount survives across retries.
	 */
	public class SnwLicenseCheckerCallback implements LicenseCheckerCallback {

		private static final int MAX_RETRY = 3;
		private int reason;
		private int retryCount = 0;
		private Map<String, String> options;

		public SnwLicenseCheckerCallback(Map<String, String> options) {
			this.options = options;
		}

		@Override
		public void allow(int policyReason) {
			SnwLogUtils.d("LicenseCheck OK");
			// allow hands the rest of the sequence to the activity's UI thread, so
			// authenticateAfterLicenseCheck and its blocking network waits run there on this path.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					authenticateAfterLicenseCheck(options);
				}
			});
		}

		@Override
		public void dontAllow(int policyReason) {
			reason = policyReason;
			// 291: the license policy asks for a retry
			boolean isRetryOver = reason == 291 && retryCount < MAX_RETRY;
			if (isRetryOver) {
				retryCount++;
				licenseChecker.checkAccess(this);
			} else {
				// The failure is posted under the literal event name "authenticateFailed", with
				// category "00", function "99" and detail "002".
				SnwError error = createSnwError("99", "002", "License check failed."); 
				SnwNotificationCenter.getInstance().postNotification("authenticateFailed", error);
			}
		}

		@Override
		public void applicationError(int errorCode) {
			// applicationError reports misuse of the licensing library rather than a denial, so it
			// fails fast with an unchecked exception instead of posting a notification.
			throw new RuntimeException("this is an app bug. errorCode : " + errorCode);
		}
	}
	
	/**
	 * Keys read from the getSelf response map in authGetSelf.
	 */
	protected static final String RESPONSE_KEY_ID = "id";
	protected static final String RESPONSE_KEY_GRADE = "grade";

	private static final String WAPI_GET_AUTH_CODE = "/oauth/get_auth_code";
	private static final String WAPI_GET_ACCESS_TOKEN = "/oauth/get_access_token";
	private static final String WAPI_REGET_ACCESS_TOKEN = "/oauth/reget_access_token";

	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	private static final String KEY_APPLICATION_ID = "app_id";
	private static final String KEY_CLIENT_ID = "client_id";
	private static final String KEY_RESPONSE_TYPE = "response_type";
	private static final String KEY_REDIRECT_URI = "redirect_uri";
	private static final String KEY_IDENT_CODE = "ident_code";
	private static final String KEY_SECRET_KEY = "secret_key";
	private static final String KEY_AUTHORIZED_CODE = "authorized_code";
	private static final String KEY_GRANT_TYPE = "grant_type";
	private static final String KEY_CODE = "code";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	private static final String KEY_APPROVE_URL = "approve_url";
	private static final String KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_PLATFORM = "platform";
	private static final String KEY_SDK_VERSION = "sdk_version";
	private static final String KEY_TOKEN_TYPE = "token_type";

	private static final String PARAM_KEY_KEY = "key";

	private static final String VALUE_GRANT_TYPE_AUTH = "authorization_code";
	private static final String VALUE_GRANT_TYPE_REFRESH = "refresh_token";
	private static final String VALUE_RESPONSE_TYPE_CODE = "code";
	private static final String VALUE_ANDROID = "android";
	private static final String KEY_KIND = "kind";
	/**
	 * The kind sent to get_ident_code. VALUE_KIND_CONFIRM is tried first, and VALUE_KIND_ISSUE is
	 * tried only after the confirm request comes back with 404.
	 */
	private static final String VALUE_KIND_CONFIRM = "2";
	private static final String VALUE_KIND_ISSUE = "1";

	/**
	 * Set only when a license key is configured. dontAllow reuses it to repeat the check.
	 */
	private LicenseChecker licenseChecker;

	/**
	 * Status that getAccessToken treats as an expired refresh token. With refresh set it falls
	 * back to the authorization-code grant.
	 */
	private static final int STATUS_CODE_EXPIRED_REFRESH_TOKEN = 900;

	private Activity activity;

	/**
	 * Created in checkOwnedItems and unbound in afterAuthProcess. unbindServiceConnection depends
	 * on it having been set first.
	 */
	private SnwServiceConnection snwServiceConnection;

	public SnwAuth(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Public entry point. The gates run in order: a failed integrity check posts ("00","001"), no
	 * network posts ("99","900"), and neither case reaches the license check or any web API call.
	 */
	public void authenticate(Map<String, String> options) {
		SnwLogUtils.d("SnwAuth authenticate is called.");
		Context applicationContext = activity.getApplicationContext();
		if (SnwHelpers.isJailbreak(applicationContext)) {
			SnwError error = createSnwError("00", "001", "Jailbreak error.");
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
		} else if (!SnwHelpers.isNetworkAvailable()) {
			SnwError error = createSnwError("99", "900", "Network is unavailable.");
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
		} else {
			checkLicenseKey(options);
		}
	}

	private void checkLicenseKey(Map<String, String> options) {
		/*
		 *  licence check : BEGIN
		 */
		String policyKey = null;

		// NotFoundException is swallowed on purpose. A missing license key resource leaves
		// policyKey null, which takes the skip-the-check branch below.
		try {
			policyKey = SnwCore.getInstance().getLicenseKey();
		} catch (Resources.NotFoundException e) {
		}

		if (policyKey == null || policyKey.isEmpty()) {
			SnwLogUtils.w("SnwSDK", "policyKey is not defined. through checking license.");
			// the network steps wait on their own thread, not on the UI thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					authenticateAfterLicenseCheck(options);
				}
			}).start();
		} else {
			SnwLicenseCheckerCallback lcCallback = new SnwLicenseCheckerCallback(options);
			String deviceId = SnwHelpers.getDeviceId(activity);
			licenseChecker = new LicenseChecker(
					activity,
					new ServerManagedPolicy(
							activity,
							new AESObfuscator(SALT, activity.getPackageName(), deviceId)),
					policyKey);
			licenseChecker.checkAccess(lcCallback);
		}
		/*
		 *  licence check : END
		 */
	}

	/**
	 * Requests an ident code with kind "confirm". If the server answers 404, it asks again with
	 * kind "issue". Success through either path continues to getAuthCode with the shared
	 * getAuthCodeListener, and any other failure posts the error that getIdentCode returned.
	 */
	private void authenticateAfterLicenseCheck(Map<String, String> options) {
		SnwLogUtils.d("DEVICES_CAN_GET_ANDROID_ID");
		final SnwResult<String> identCodeResult = getIdentCode(options, VALUE_KIND_CONFIRM);
		if (identCodeResult.success()) {
			SnwLogUtils.d("successfull get_ident_code");
			getAuthCode(options, getAuthCodeListener);
		} else if (String.valueOf(HttpURLConnection.HTTP_NOT_FOUND).equals(identCodeResult.getError().getdetailCode())) {
			final SnwResult<String> issuedIdentCodeResult = getIdentCode(options, VALUE_KIND_ISSUE);
			if (issuedIdentCodeResult.success()) {
				SnwLogUtils.d("successfull get_ident_code");
				getAuthCode(options, getAuthCodeListener);
			} else {
				SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, issuedIdentCodeResult.getError());
			}

		} else {
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, identCodeResult.getError());
		}
	}

	/**
	 * Backup path. It skips the network and license checks and reuses the restored ident code.
	 * When updateIdentCode returns false it has already posted the failure, so nothing more is
	 * done here.
	 */
	private void authenticateForBackup(Map<String, String> options) {
		SnwLogUtils.d("SnwAuth authenticateForBackup is called.");
		Context applicationContext = activity.getApplicationContext();
		if (SnwHelpers.isJailbreak(applicationContext)) {
			SnwError error = createSnwError("00", "001", "Jailbreak error.");
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
		} else if (updateIdentCode()) {
			SnwLogUtils.d("successfull update_ident_code");
			getAuthCode(options, getAuthCodeListener);
		}
	}

	/**
	 * POSTs the stored app id, ident code and secret key to the update URL. It returns true only
	 * for HTTP 201, and every false return has already posted EVENT_AUTH_FAILED.
	 */
	private boolean updateIdentCode() {
		final SnwCore core = SnwCore.getInstance();
		final String updateIdentCode = core.getUpdateIdentCodeUrl();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_APPLICATION_ID, core.getAppId());
		params.put(KEY_IDENT_CODE, core.getIdentCode());
		params.put(KEY_SECRET_KEY, core.getSecretKey());

		ExecutorService es = Executors.newSingleThreadExecutor();
		Future<SnwResponseWithStatus<JSONObject>> f = es.submit(
				new SnwApiCallable(updateIdentCode, SnwRequestDownloader.HttpMethod.POST, params));
		// shutdown lets the one queued call finish while awaitTermination blocks this thread for
		// up to WAIT_TIME_DEFAULT seconds. On timeout, shutdownNow interrupts the call and the
		// future is never read.
		try {	
			es.shutdown();
			if (es.awaitTermination(SnwRequestDownloader.WAIT_TIME_DEFAULT, TimeUnit.SECONDS) == false) {
				es.shutdownNow();
				SnwError error = createSnwError("01", "999", "timeout."); 
				SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
				return false;
			}
		} catch (InterruptedException e1) {
			SnwLogUtils.e("awaitTermination interrupted:", e1);
			es.shutdownNow();
			SnwError error = createSnwError("01", "999", "awaitTermination interrupted."); 
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
			return false;
		}
		try {
			// The executor has terminated by this point, so get returns at once with the finished
			// result or its exception.
			SnwResponseWithStatus<JSONObject> result = f.get();
			switch (result.getStatusCode()) {
			case HttpURLConnection.HTTP_CREATED:
				return true;
			default:
				SnwLogUtils.d("failed in update identCode. statusCode=" + result.getStatusCode());
				SnwError error = createSnwError("01", String.valueOf(result.getStatusCode()), "get_ident_code error."); 
				SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			SnwError error = createSnwError("01", "999", "timeout."); 
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
		} catch (ExecutionException e) {
			e.printStackTrace();
			SnwError error = createSnwError("01", "999", "unknown error."); 
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
		}
		return false;
	}

	/**
	 * Loads the user's own profile. The id is stored as pfId in SnwCore, and grade is parsed from
	 * its string form (for example "1.5" becomes 1.5f) before both go to checkOwnedItems. A
	 * failure posts the error unchanged.
	 */
	public void authGetSelf() {
		SnwPeople peopleApi = new SnwPeople();
		peopleApi.getSelf(null, new SnwOnRequestResultListener<Map<String, String>>() {
			@Override
			public void onResponse(int statusCode, Map<String, String> response) {
				String pfId = response.get(RESPONSE_KEY_ID);
				float grade = Float.valueOf(response.get(RESPONSE_KEY_GRADE));
				SnwCore core = SnwCore.getInstance();
				core.setPfId(pfId);
				checkOwnedItems(pfId, grade);
			}

			@Override
			public void onError(SnwError error, int statusCode) {
				SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
			}
		});
	}

	/**
	 * Unbinds the billing service before posting success with the user info. It then tries
	 * continueRegisterSequence, which can proceed now that an access token exists.
	 */
	private void afterAuthProcess(String pfId, float grade) {
		unbindServiceConnection();
		SnwNotificationCenter notificationCenter = SnwNotificationCenter.getInstance();
		notificationCenter.postNotification(SnwNotificationCenter.EVENT_AUTH_SUCCESSFUL, new SnwUserInfoDto(pfId, grade));
		continueRegisterSequence();
	}

	/**
	 * The runnable wrapped in SnwServiceConnection reads one owned item through that connection.
	 * With no item it finishes authentication directly. Otherwise it rebuilds a receipt from the
	 * purchase JSON and branches on the developer payload. Every branch ends in afterAuthProcess,
	 * except that a JSON parse failure is rethrown as a RuntimeException.
	 */
	private void checkOwnedItems(final String pfId, final float grade) {
		snwServiceConnection = new SnwServiceConnection(new Runnable() {
			@Override
			public void run() {
				try {
					String ownedItem = snwServiceConnection.getOwnedItem(activity);
					if (ownedItem == null) {
						SnwLogUtils.d("unconsumed item was not found.");
						afterAuthProcess(pfId, grade);
					} else {
						SnwLogUtils.d("unconsumed item was found. continue to finish purchasing.");

						JSONObject result = new JSONObject(ownedItem);
						String developerPayload = result.getString("developerPayload"); // Transaction id
						String productId = result.getString("productId");
						String packageName = result.getString("packageName");
						String purchaseToken = result.getString("purchaseToken");

						SnwReceiptDto receiptDto = new SnwReceiptDto();
						receiptDto.setProductId(productId);
						receiptDto.setPackageName(packageName);
						receiptDto.setToken(purchaseToken); // Purchase Token

						// A payload that does not start with "coin_" is treated as a billing
						// transaction id and recovered through the receipt check. A payload such
						// as "coin_..." goes to the coin path.
						if (developerPayload != null && !developerPayload.startsWith("coin_")) {
							SnwLogUtils.d("paymentType : item by billing");
							finishPurchaseItemByBilling(developerPayload, receiptDto, purchaseToken, pfId, grade);
						} else {
							SnwLogUtils.d("paymentType : coin");
							finishPurchaseCoin(pfId, grade);
						}
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		});
		// The bind intent is pinned to the com.android.vending package. It must be set up after
		// snwServiceConnection is assigned, because the runnable and unbindServiceConnection both
		// read that field.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		activity.bindService(serviceIntent, snwServiceConnection.getServiceConnection(), Context.BIND_AUTO_CREATE);
	}

	/**
	 * Authentication success is posted before the coin purchase screen opens. The screen opens
	 * only when the coin select URL setting is present and non-empty.
	 */
	private void finishPurchaseCoin(String pfId, float grade) {
		afterAuthProcess(pfId, grade);

		String coinSelectUrl = SnwCore.getInstance().getFirstCommonSetting(SnwCore.COMMON_SETTING_COIN_SELECT_URL);
		if (coinSelectUrl != null && !coinSelectUrl.isEmpty()) {
			Intent paymentIntent = new Intent(activity, SnwPaymentActivity.class);
			paymentIntent.putExtra(SnwPaymentActivity.INTENT_KEY_URL, coinSelectUrl);
			paymentIntent.putExtra(SnwPaymentActivity.INTENT_KEY_PAYMENT_TYPE, SnwPaymentActivity.INTENT_VALUE_PAYMENT_TYPE_COIN);
			activity.startActivity(paymentIntent);
		}
	}

	/**
	 * Sends the recovered receipt to the server check. Only a check_result of "OK" closes the
	 * transaction, with category "04" and function "04". The purchase is consumed in every
	 * outcome, including onError, and afterAuthProcess runs afterwards, so authentication success
	 * is posted even when the receipt check fails.
	 */
	private void finishPurchaseItemByBilling(String developerPayload, SnwReceiptDto receiptDto, String purchaseToken, final String pfId, final float grade) {
		final String transactionId = developerPayload;

		SnwPayment snwPayment = new SnwPayment(activity);

		snwPayment.callCheckingReceiptApi(transactionId, receiptDto, purchaseToken, 0, new SnwOnRequestResultListener<Map<String, String>>() {
			@Override
			public void onResponse(int statusCode, Map<String, String> response) {
				String check = response.get("check_result");
				SnwLogUtils.d("CheckingReceiptApi result = " + check);
				String categoryCode;
				String functionCode;
				if ("OK".equals(check)) {
					categoryCode = "04";
					functionCode = "04";
					SnwPayment snwPayment = new SnwPayment(activity);
					snwPayment.closeTransaction(transactionId, categoryCode, functionCode);
				}

				SnwPayment snwPayment = new SnwPayment(activity);
				snwPayment.consumePurchase(purchaseToken, snwServiceConnection);
				SnwLogUtils.d("--------------------");
				SnwLogUtils.d("purchase item recovered");
				afterAuthProcess(pfId, grade);
			}

			@Override
			public void onError(SnwError error, int statusCode) {
				SnwPayment snwPayment = new SnwPayment(activity);
				snwPayment.consumePurchase(purchaseToken, snwServiceConnection);
				SnwLogUtils.d("onError.");
				SnwLogUtils.d("--------------------");
				afterAuthProcess(pfId, grade);
			}
		});
	}

	/**
	 * Needs snwServiceConnection from checkOwnedItems. The only caller, afterAuthProcess, is
	 * reached solely from that flow.
	 */
	private void unbindServiceConnection() {
		activity.unbindService(snwServiceConnection.getServiceConnection());
	}

	/**
	 * Opens the register web page for a pending opened URI. It needs a stored access token, a
	 * stored URI whose path is exactly "/register", a key query parameter and a register_url
	 * setting. Each missing piece logs and returns without error.
	 */
	public void continueRegisterSequence() {
		SnwCore core = SnwCore.getInstance();
		if (core.getSnwAccessToken() == null || core.getSnwAccessToken().getAccessToken() == null) {
			SnwLogUtils.d("not authenticated yet.");
			return;
		}

		Uri tmpUri = SnwCore.getInstance().getTmpOpenUri();
		if (tmpUri == null || tmpUri.getPath() == null || !tmpUri.getPath().equals("/register")) {
			SnwLogUtils.d("opened url does not exist.");
			return;
		}

		final String key = tmpUri.getQueryParameter(PARAM_KEY_KEY);
		if (key == null) {
			SnwLogUtils.e("key does not exist.");
			return;
		}

		final String registerUrl = SnwCore.getInstance().getFirstCommonSetting(SnwCore.COMMON_SETTING_REGISTER_URL);
		if (registerUrl == null || registerUrl.isEmpty()) {
			SnwLogUtils.e("Not found url settting. key=register_url");
			return;
		}

		// The URI is cleared before the page is posted, so each stored URI opens the register page
		// at most once. Later calls stop at the null-URI guard.
		SnwCore.getInstance().setTmpOpenUri(null);
		// Starting the web view is posted to the main looper, which lets this method be called
		// from any thread. For example, ".../register?key=abc" loads registerUrl with options
		// {key: abc}.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Map<String, String> options = new HashMap<String, String>();
				options.put(PARAM_KEY_KEY, key);
				SnwWebViewActivity.load(activity, registerUrl, options);
			}
		});
	}

	/**
	 * Shared listener for both the direct and the notification-driven auth-code results. A null
	 * token means getAccessToken has already posted the failure, so it stops silently. Otherwise
	 * it loads common settings, then posts ("06","001") only when updateRegistrationId returns
	 * false.
	 */
	private SnwOnRequestResultListener<String> getAuthCodeListener =
			new SnwOnRequestResultListener<String>() {

		@Override
		public void onError(SnwError error, int statusCode) {
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
		}
		@Override
		public void onResponse(int statusCode, String authCode) {
			String accessToken = getAccessToken(false);
			if (accessToken != null) {
				new SnwCommonSetting().getCommonSettingApi();
				if(!updateRegistrationId()){
					SnwError error = new SnwError("00", "06", "001", "GooglePlayServices are not available.");
					SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
					return;
				}
			}
		}
	};

	/**
	 * Acts on the availability code. A code of -1 returns false. A code of 0 compares the saved
	 * and current app versions: a saved value of 0, or 3 against 4, runs GcmAsyncTask, while 4
	 * against 4 calls authGetSelf directly. A code of 1 runs GcmAsyncTask with true. Codes 0 and 1
	 * return true.
	 */
	private boolean updateRegistrationId() {
		switch (isGooglePlayServicesAvailable()) {
		case -1:
			SnwLogUtils.d("This device is not supported.");
			return false;
		case 0:
			SnwCore core = SnwCore.getInstance();
			int saved = core.getSavedAppVersion();
			int current = core.getAppVersion();
			SnwLogUtils.d("savedAppVersion=" + saved + ", appVersion=" + current);
			if (saved == 0 || saved < current) {
				// after AppVersion is updated			
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GcmAsyncTask task = new GcmAsyncTask(activity);
						task.execute();
					}
				});
			}else{
				authGetSelf();
			}
			break;
		case 1:
			// Google Play Service required
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GcmAsyncTask task = new GcmAsyncTask(activity);
					task.execute(true);
				}
			});

			break;
		}
		return true;
	}

	/**
	 * Google Play Services が使えるかどうかのチェック.
	 *
	 * @return -1: 当該端末では未サポート
	 */
	private int isGooglePlayServicesAvailable() {
		final int isAvailable;
		// Maps the Play Services result to three values. SUCCESS gives 0, a user-recoverable error
		// gives 1 and any other result gives -1.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				SnwLogUtils.d("New Google Play Service required.");
				isAvailable = 1;
			} else {
				SnwLogUtils.d("This device is not supported.");
				isAvailable = -1;
			}
		} else {
			isAvailable = 0;
		}
		return isAvailable;		
	}

	/**
	 * Get identCode from Server API.
	 */
	private SnwResult<String> getIdentCode(final Map<String, String> options, final String kind) {
		// Synchronous ident-code request. The caller's options are sent only when non-null,
		// together with the kind and the app id. The result is wrapped in SnwResult instead of
		// being posted, which leaves the caller to decide whether to retry with another kind.
		final SnwCore core = SnwCore.getInstance();
		final String getIdentCodeUrl = core.getIdentCodeUrl();

		Map<String, Object> params = new HashMap<String, Object>();
		if (options != null) {
			params.put(KEY_OPTION, options);
		}
		params.put(KEY_KIND, kind);
		params.put(KEY_APPLICATION_ID, core.getAppId());

		ExecutorService es = Executors.newSingleThreadExecutor();
		Future<SnwResponseWithStatus<JSONObject>> f = es.submit(
				new SnwApiCallable(getIdentCodeUrl, SnwRequestDownloader.HttpMethod.POST, params));
		try {	
			es.shutdown();
			if (es.awaitTermination(SnwRequestDownloader.WAIT_TIME_DEFAULT, TimeUnit.SECONDS) == false) {
				es.shutdownNow();
				SnwError error = createSnwError("01", "999", "timeout."); 
				return new SnwResult<String>(error);
			}
		} catch (InterruptedException e1) {
			SnwLogUtils.e("awaitTermination interrupted:", e1);
			es.shutdownNow();
			SnwError error = createSnwError("01", "999", "awaitTermination interrupted."); 
			return new SnwResult<String>(error);
		}
		try {
			SnwResult<String> identCodeResult;
			SnwResponseWithStatus<JSONObject> result = f.get();
			switch (result.getStatusCode()) {
			case HttpURLConnection.HTTP_CREATED:
				JSONObject responseJson = result.getResponse();

				String identCode = responseJson.getString(KEY_IDENT_CODE);
				String secretKey = responseJson.getString(KEY_SECRET_KEY);

				// When the server returns an ident code that differs from the stored one,
				// SnwApp.clearAuthenticateInfomation runs before the new code and secret are
				// saved. This keeps later steps off values belonging to the previous code.
				if (identCode != null && !identCode.equals(core.getIdentCode())) {
					SnwApp.getInstance().clearAuthenticateInfomation();
				}
				core.setIdentCode(identCode);
				core.setSecretKey(secretKey);
				identCodeResult = new SnwResult<String>(identCode);
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				// Unlike createSnwError, this constructor takes the numeric 404 as its detail
				// code. authenticateAfterLicenseCheck relies on that to choose the retry.
				identCodeResult = new SnwResult<String>(new SnwError("00", "01", HttpURLConnection.HTTP_NOT_FOUND, "ident_code not found."));
				break;
			default:
				SnwLogUtils.d("failed in getting identCode. statusCode=" + result.getStatusCode());
				SnwError error = createSnwError("01", String.valueOf(result.getStatusCode()), "get_ident_code error."); 
				identCodeResult = new SnwResult<String>(error);
			}
			return identCodeResult;
		} catch (InterruptedException e) {
			e.printStackTrace();
			SnwError error = createSnwError("01", "999", "timeout."); 
			return new SnwResult<String>(error);
		} catch (ExecutionException e) {
			e.printStackTrace();
			SnwError error = createSnwError("01", "999", "unknown error."); 
			return new SnwResult<String>(error);
		} catch (JSONException e) {
			e.printStackTrace();
			SnwError error = createSnwError("01", "999", "response parse error."); 
			return new SnwResult<String>(error);
		}

	}

	/**
	 * Get authCode from Server API.
	 */
	private void getAuthCode(Map<String, String> options,
			final SnwOnRequestResultListener<String> listener) {
		final SnwCore core = SnwCore.getInstance();
		// 保持済のAuth Codeがある場合は、認証済なため、処理を終了
		String authCode = core.getAuthCode();
		// A cached auth code answers the listener synchronously on the current thread, and no
		// observer or request is set up.
		if (authCode != null) {
			listener.onResponse(SnwOnRequestResultListener.STATUS_CODE_NOVALUE, authCode);
			return;
		}
		// waiting for getting authcode
		SnwNotificationCenter notificationCenter = SnwNotificationCenter.getInstance();
		// Both observers are registered before the request goes out, so an auth code that arrives
		// later through these notifications still reaches the listener. The success handler reads
		// the code from SnwCore when it fires.
		notificationCenter.addObserver(this, SnwNotificationCenter.EVENT_GETTING_AUTH_CODE_SUCCESSFUL, new Runnable() {
			@Override
			public void run() {
				listener.onResponse(SnwOnRequestResultListener.STATUS_CODE_NOVALUE, core.getAuthCode());
			}
		});

		notificationCenter.addObserver(this, SnwNotificationCenter.EVENT_GETTING_AUTH_CODE_FAILED, new SnwHandlerForNotification<Activity, SnwError>(activity) {
			@Override
			public void handle(Activity message, SnwError error) {
				SnwLogUtils.d("calling get_auth_code api is failed.");
				listener.onError(error, SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
			}
		});

		// calling get_auth_code API
		//HTTP Request
		String appId = core.getAppId();
		final String redirectUri = SnwInternalDefine.APP_AUTH_CALLBACK;
		String identCode = core.getIdentCode();
		String secretKey = core.getSecretKey();

		final Map<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_CLIENT_ID, appId);
		params.put(KEY_RESPONSE_TYPE, VALUE_RESPONSE_TYPE_CODE);
		params.put(KEY_REDIRECT_URI, redirectUri);
		params.put(KEY_IDENT_CODE, identCode);
		params.put(KEY_SECRET_KEY, secretKey);
		params.put(KEY_SDK_VERSION, SnwApp.SNW_SDK_VERSION);

		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override	
			public void run() {
				SnwRequestDownloader downloader = new SnwRequestDownloader();
				String url = SNW_WAPI_SCHEME + getSnwHost() + WAPI_GET_AUTH_CODE;
				// The request is a GET with the extra flag true. Its status then chooses among a
				// direct code (302), an approval page (200) or an error body.
				String response = downloader.requestString(url, SnwRequestDownloader.HttpMethod.GET, params, true);
				Integer statusCode = downloader.getStatusCode();
				switch (statusCode) {
				// A 302 carries the code in the Location header. For example, a Location of
				// ".../callback?authorized_code=abc" stores "abc" in SnwCore and passes it to the
				// listener, while a missing parameter reports ("02", "302").
				case HttpURLConnection.HTTP_MOVED_TEMP:
					String authCode = null;
					for (Header h : downloader.getAllHeaders()) {
						String key = h.getName();
						if ("location".equalsIgnoreCase(key)) { // "Location"
							String value = h.getValue();
							authCode = Uri.parse(value).getQueryParameter(KEY_AUTHORIZED_CODE);
							break;
						}
					}
					if (authCode != null) {
						core.setAuthCode(authCode);
						listener.onResponse(statusCode, authCode);
					} else {
						SnwError error = createSnwError("02", statusCode.toString(), "exists no auth_code.");
						listener.onError(error, statusCode);
					}
					break;
				// A 200 means the user must approve first. The web view opens at approve_url and
				// the listener is not called here, so the result can only arrive through the
				// observers registered above.
				case HttpURLConnection.HTTP_OK:
					JSONObject jsonObj = SnwResponseParser.parseBodyJson(response);
					try {
						String approveUrl = jsonObj.getString(KEY_APPROVE_URL);
						SnwLogUtils.d("approve_url="+approveUrl);

						Intent loginIntent = new Intent(activity,  SnwWebViewActivity.class);
						loginIntent.putExtra(SnwWebViewActivity.INTENT_KEY_URL, approveUrl);
						loginIntent.putExtra(SnwWebViewActivity.INTENT_KEY_PAGE_TYPE, SnwWebViewActivity.INTENT_VALUE_PAGE_TYPE_AUTH);
						activity.startActivity(loginIntent);
					} catch (JSONException e) {
						SnwLogUtils.e("failed in getting approve_url:", e);
						e.printStackTrace();
						SnwError error = createSnwError("02", statusCode.toString(), "response parse error."); 
						listener.onError(error, statusCode);
					}
					break;
				default:
					// Any other status turns the JSON error body into an SnwError under category
					// "00", function "02".
					SnwError error =  SnwHelpers.json2SnwError("00", "02", SnwResponseParser.parseBodyJson(response));
					listener.onError(error, statusCode);
				}
			}		
		});

		// Waits for the request task for up to WAIT_TIME_DEFAULT seconds. A timeout or an
		// interrupt reports ("02","999") to the listener while the task is interrupted.
		try {	
			executor.shutdown();
			if (executor.awaitTermination(SnwRequestDownloader.WAIT_TIME_DEFAULT, TimeUnit.SECONDS) == false) {
				executor.shutdownNow();
				SnwError error = createSnwError("02", "999", "unknown error."); 
				listener.onError(error, SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
			}
		} catch (InterruptedException e1) {
			SnwLogUtils.e("awaitTermination interrupted:", e1);
			e1.printStackTrace();
			executor.shutdownNow();
			SnwError error = createSnwError("02", "999", "unknown error."); 
			listener.onError(error, SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
		}

	}

	/**
	 * Get accessToken from Server API.
	 * 
	 * @param refresh If refresh access token if true, request reget_access_token
	 */
	public String getAccessToken(final boolean refresh) {
		// Exchanges credentials for an access token. With refresh true it sends the stored refresh
		// token to reget_access_token; otherwise it sends the stored auth code to
		// get_access_token. The app id, ident code, secret key and platform are added in both
		// cases. It returns the token string on success and null otherwise, posting
		// EVENT_AUTH_FAILED on each failure except where a fallback call takes over.
		final SnwCore core = SnwCore.getInstance();
		String authCode = core.getAuthCode();
		String appId = core.getAppId();
		String identCode = core.getIdentCode();
		String secretKey = core.getSecretKey();

		Map<String, Object> params = new HashMap<String, Object>();
		String getTokenApi;
		if (refresh) {
			params.put(KEY_GRANT_TYPE, VALUE_GRANT_TYPE_REFRESH);
			SnwAccessToken snwAccessToken = core.getSnwAccessToken();
			// The refresh token is sent as null when no SnwAccessToken is stored yet.
			String refreshToken = snwAccessToken != null ? snwAccessToken.getRefreshToken() : null;
			params.put(KEY_REFRESH_TOKEN, refreshToken);
			getTokenApi = SNW_WAPI_SCHEME + getSnwHost() + WAPI_REGET_ACCESS_TOKEN;
		} else {
			params.put(KEY_GRANT_TYPE, VALUE_GRANT_TYPE_AUTH);
			params.put(KEY_CODE, authCode);
			params.put(KEY_REDIRECT_URI, SnwInternalDefine.APP_AUTH_CALLBACK);
			getTokenApi = SNW_WAPI_SCHEME + getSnwHost() + WAPI_GET_ACCESS_TOKEN;
		}
		params.put(KEY_CLIENT_ID, appId);
		params.put(KEY_IDENT_CODE, identCode);
		params.put(KEY_SECRET_KEY, secretKey);
		params.put(KEY_PLATFORM, VALUE_ANDROID);

		String accessTokenResult = null;	// return value

		ExecutorService es = Executors.newSingleThreadExecutor();
		Future<SnwResponseWithStatus<JSONObject>> f = es.submit(
				new SnwApiCallable(getTokenApi, SnwRequestDownloader.HttpMethod.POST, params));

		try {	
			es.shutdown();
			if (es.awaitTermination(SnwRequestDownloader.WAIT_TIME_DEFAULT, TimeUnit.SECONDS) == false) {
				es.shutdownNow();
				SnwError error = createSnwError("03", "999", "unknown error."); 
				SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
				return null;
			}
		} catch (InterruptedException e1) {
			SnwLogUtils.e("awaitTermination interrupted:", e1);
			e1.printStackTrace();
			es.shutdownNow();
			SnwError error = createSnwError("03", "999", "unknown error."); 
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
			return null;
		}

		try {
			SnwResponseWithStatus<JSONObject> result = f.get();
			switch (result.getStatusCode()) {
			// A 201 stores the whole token, including its type, expiry and refresh token, in
			// SnwCore. A missing field throws JSONException and ends in the generic error below.
			case HttpURLConnection.HTTP_CREATED:
				JSONObject jsonObj = result.getResponse();
				String accessToken = jsonObj.getString(KEY_ACCESS_TOKEN);
				String tokenType = jsonObj.getString(KEY_TOKEN_TYPE);
				Integer expiresIn = jsonObj.getInt(KEY_EXPIRES_IN);
				String refreshToken = jsonObj.getString(KEY_REFRESH_TOKEN);
				SnwAccessToken token = new SnwAccessToken(accessToken, tokenType, expiresIn, refreshToken);
				core.setSnwAccessToken(token);
				accessTokenResult = accessToken;
				break;
			// When refresh is true, an expired refresh token (900) falls back to the
			// authorization-code grant. The inner call passes false, so this recursion is at most
			// one level deep.
			case STATUS_CODE_EXPIRED_REFRESH_TOKEN:
				if (refresh) {
					accessTokenResult = getAccessToken(false);
					break;
				}
				SnwLogUtils.d("failed in getting accessToken. statusCode=" + result.getStatusCode());
				SnwError expiredError = SnwHelpers.json2SnwError("00", "03", result.getResponse());
				SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, expiredError);
				break;
			// A 401 during refresh gets the same single fallback. Without refresh it drops into
			// the default branch.
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				if (refresh) {
					accessTokenResult = getAccessToken(false);
					break;
				}
				// the auth code grant itself refused: reported as below, with no retry
			default:
				SnwLogUtils.d("failed in getting accessToken. statusCode=" + result.getStatusCode());
				SnwError error = SnwHelpers.json2SnwError("00", "03", result.getResponse());
				SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
			}
			return accessTokenResult;

		} catch (InterruptedException e) {
			SnwLogUtils.e("get_access_token error", e);
			SnwError error = createSnwError("03", "999", "unknown error."); 
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
		} catch (ExecutionException e) {
			SnwLogUtils.e("get_access_token error", e);
			SnwError error = createSnwError("03", "999", "unknown error."); 
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
		} catch (JSONException e) {
			SnwLogUtils.e("get_access_token error", e);
			SnwError error = createSnwError("03", "999", "unknown error."); 
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_AUTH_FAILED, error);
		}
		// Reached only through the catch blocks, each of which has already posted its ("03","999")
		// failure.
		return null;
	}

	/**
	 * Synchronous auth-code request that returns SnwResult instead of calling a listener. It sends
	 * the same parameters as getAuthCode except the SDK version. Only a 302 with an
	 * authorized_code in its Location header succeeds and is stored in SnwCore; every other
	 * status, including 200, becomes an error.
	 */
	private SnwResult<String> getAuthCodeForRefreshTokenExpired() {
		Map<String, Object> params = new HashMap<String, Object>();
		SnwCore core = SnwCore.getInstance();
		String appId = core.getAppId();
		String redirectUri = SnwInternalDefine.APP_AUTH_CALLBACK;
		String identCode = core.getIdentCode();
		String secretKey = core.getSecretKey();
		params.put(KEY_CLIENT_ID, appId);
		params.put(KEY_RESPONSE_TYPE, VALUE_RESPONSE_TYPE_CODE);
		params.put(KEY_REDIRECT_URI, redirectUri);
		params.put(KEY_IDENT_CODE, identCode);
		params.put(KEY_SECRET_KEY, secretKey);

		ExecutorService es = Executors.newSingleThreadExecutor();
		Future<SnwResponseWithStatus<JSONObject>> f = es.submit(
				new SnwApiCallable(SNW_WAPI_SCHEME + getSnwHost() + WAPI_GET_AUTH_CODE,
						SnwRequestDownloader.HttpMethod.GET, params, true));

		try {	
			es.shutdown();
			if (es.awaitTermination(SnwRequestDownloader.WAIT_TIME_DEFAULT, TimeUnit.SECONDS) == false) {
				es.shutdownNow();
				SnwError error = createSnwError("02", "999", "timeout."); 
				return new SnwResult<String>(error);
			}
		} catch (InterruptedException e1) {
			SnwLogUtils.e("awaitTermination interrupted:", e1);
			es.shutdownNow();
			SnwError error = createSnwError("02", "999", "awaitTermination interrupted."); 
			return new SnwResult<String>(error);
		}

		try {
			SnwResult<String> result;
			SnwResponseWithStatus<JSONObject> response = f.get();
			int statusCode = response.getStatusCode();
			switch (statusCode) {
			case HttpURLConnection.HTTP_MOVED_TEMP:
				String authCode = null;
				for (Header h : response.getHeaders()) {
					String key = h.getName();
					if ("location".equalsIgnoreCase(key)) { // "Location"
						String value = h.getValue();
						authCode = Uri.parse(value).getQueryParameter(KEY_AUTHORIZED_CODE);
						break;
					}
				}
				if (authCode != null) {
					core.setAuthCode(authCode);
					result = new SnwResult<String>(authCode);
				} else {
					SnwError error = createSnwError("02", "999", "exists no auth_code."); 
					result = new SnwResult<String>(error);
				}
				break;
			default:
				// For non-302 statuses the error is built from the response body of the same
				// completed future.
				SnwError error = SnwHelpers.json2SnwError(f.get().getResponse());
				result = new SnwResult<String>(error);
			}
			return result;
		} catch (InterruptedException e) {
			e.printStackTrace();
			SnwError error = createSnwError("02", "999", "timeout."); 
			return new SnwResult<String>(error);
		} catch (ExecutionException e) {
			e.printStackTrace();
			SnwError error = createSnwError("02", "999", "unknown error."); 
			return new SnwResult<String>(error);
		}
	}	

	/**
	 * Retry authentication after cleared login data.
	 * 
	 * After authentication successfully, pfId has set in SnwCore.
	 * 
	 * @param options (Optional) additional parameter for authentication
	 * @see SnwAuth#authenticate(Map)
	 */
	public void authenticateAfterLogout(Map<String, String> options) {
		// Clears the stored authentication data in SnwCore and reruns the full authenticate
		// sequence, including the integrity, network and license checks.
		SnwLogUtils.d("call authenticateAfterLogout");
		SnwCore core = SnwCore.getInstance();
		core.clearAuthInfo();
		authenticate(options);
	}

	/*
	 * backup処理後に呼ばれるcallback処理
	 */
	public void authenticateAfterBackup(Map<String, String> options) {
		// Clears the stored authentication data, then restores the backed-up ident code and secret
		// key only when both are non-null. It continues through authenticateForBackup, which
		// refreshes the ident code on the server before requesting an auth code.
		SnwCore core = SnwCore.getInstance();
		core.clearAuthInfo();
		String identCodeForBackup = core.getIdentCodeForBackup();
		String secretKeyForBackup = core.getSecretKeyForBackup();
		if (identCodeForBackup != null && secretKeyForBackup != null) {
			SnwLogUtils.d("backup callback. identCode=" + identCodeForBackup);
			core.setIdentCode(identCodeForBackup);
			core.setSecretKey(secretKeyForBackup);
		}
		authenticateForBackup(options);
	}

	/**
	 * Every error built here uses category "00". Callers pick the function code: "01" for the
	 * ident code, "02" for the auth code, "03" for the token and "99" for environment and license
	 * checks.
	 */
	private SnwError createSnwError(String functionCode, String detailCode, String message) {
		return new SnwError("00",functionCode,detailCode,message);
	}

}
