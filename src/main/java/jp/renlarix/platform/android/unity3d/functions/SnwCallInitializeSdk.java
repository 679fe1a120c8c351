/*
 * Wires SDK notifications to Unity when the C# side initializes the core; run() only registers
 * observers on the current Activity and calls no API itself. It covers ten events: login success
 * and failure, web view finish and error, push notification, invite success and failure, and
 * logout, backup and resign start. Each event forwards one UnitySendMessage to SnwCallbackReceiver
 * under one of the method names declared here. Handlers without a payload send a fixed text, and
 * the others turn their payload into a string or JSON.
 */
package jp.renlarix.platform.android.unity3d.functions;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.Map;

import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.common.SnwHandlerForNotification;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.common.SnwNotificationCenter;
import jp.renlarix.platform.android.internal.SnwCore;
import jp.renlarix.platform.android.unity3d.util.SnwUtils;

/**
 * Core初期化関数をC#側が呼び出した時の処理
 *
 */
public class SnwCallInitializeSdk extends SnwAbstractFunction {
	/**
	 * Unity-side method names, one per forwarded event; each must match a method on the
	 * SnwCallbackReceiver object, because UnitySendMessage finds its target by name.
	 */
	private static final String METHOD_NAME_ONLOGINSUCCESS = "OnLoginSuccess";
	private static final String METHOD_NAME_ONLOGINFAILURE = "OnLoginFailure";
	private static final String METHOD_NAME_ONERRORWEBVIEW = "OnErrorWebView";
	private static final String METHOD_NAME_ONCLOSEWEBVIEW = "OnCloseWebView";
	private static final String METHOD_NAME_ONRECEIVEPUSHNOTIFICATION = "OnReceivePushNotification";
	private static final String METHOD_NAME_ONINVITESUCCESS = "OnInviteSuccess";
	private static final String METHOD_NAME_ONINVITEFAILURE = "OnInviteFailure";
	private static final String METHOD_NAME_ONLOGOUTSUCCESS = "OnLogoutSuccess";
	private static final String METHOD_NAME_ONBACKUPSUCCESS = "OnBackupSuccess";
	private static final String METHOD_NAME_ONRESIGNSUCCESS = "OnResignSuccess";

	/** 引数名(オプション)  */
	public static final String KEY_OPTIONS = "options";

	/**
	 * コンストラクタ
	 * @param options 引数
	 */
	public SnwCallInitializeSdk(Map<String, Object> options) {
        super(options);
	}

	@Override
	public void run() {
		// 通知センタの取得
		SnwNotificationCenter nc = SnwNotificationCenter.getInstance();
		
		// Registered as a Runnable, so no payload reaches this handler and Unity receives a fixed
		// text.
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_LOGIN_SUCCESSFUL, new Runnable() {			
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONLOGINSUCCESS, "login successful");
			}
		});
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_LOGIN_FAILED, 
				new SnwHandlerForNotification<Activity, SnwError>(getCurrentActivity()) {
			@Override
			public void handle(Activity receiver, SnwError param) {
				// Unlike the auth and purchase bridges, the error JSON is sent bare, not wrapped
				// by createResponseJson.
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONLOGINFAILURE, SnwUtils.convertErrorToJson(param));
			}
		});
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_FINISH_WEB_VIEW, new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONCLOSEWEBVIEW, "WebView Finished.");
			}
		});
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_ERROR_WEB_VIEW,
				new SnwHandlerForNotification<Activity, Map<String, Object>>(getCurrentActivity()) {
			@Override
			public void handle(Activity receiver, Map<String, Object> param) {
				// Builds the JSON by hand, inserting the values with %s, so a missing key becomes
				// the text null. For example, errorCode 404 with no message gives
				// {"errorCode":"404","errorMsg":"null"}. The payload key 'message' is sent as
				// errorMsg.
				String errorMsg = String.format(Locale.getDefault(), "{\"errorCode\":\"%s\",\"errorMsg\":\"%s\"}", param.get("errorCode"), param.get("message"));
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONERRORWEBVIEW, errorMsg);
			}
		});
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_PUSH_NOTIFICATION,
				new SnwHandlerForNotification<Activity, Bundle>(getCurrentActivity()) {
			@Override
			public void handle(Activity receiver, Bundle param) {
				// Only the 'message' extra of the push Bundle is forwarded; Bundle.getString
				// returns null when that extra is absent.
				String pushMessage = param.getString("message");
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONRECEIVEPUSHNOTIFICATION, pushMessage);
			}
		});
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_INVITE_SUCCESS,
				new SnwHandlerForNotification<Activity, Map<String, String>>(getCurrentActivity()) {
			@Override
			public void handle(Activity receiver, Map<String, String> param) {
				// Only the 'inviteId' value is sent, as plain text rather than JSON.
				String message = param.get("inviteId");
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONINVITESUCCESS, message);
			}
		});
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_INVITE_FAILURE,
				new SnwHandlerForNotification<Activity, Map<String, String>>(getCurrentActivity()) {
			@Override
			public void handle(Activity receiver, Map<String, String> param) {
				String code = param.get("code");
				String detail = param.get("detail");
				// Same hand-built JSON shape as the web view error, but with the keys code and
				// detail and no explicit Locale.
				String message = String.format("{\"code\":\"%s\",\"detail\":\"%s\"}", code, detail);
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONINVITEFAILURE, message);
			}
		});
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_LOGOUT_START, 
				new SnwHandlerForNotification<Activity, SnwError>(getCurrentActivity()) {
			@Override
			public void handle(Activity receiver, SnwError param) {
				// The SnwError parameter is not read; Unity just gets a fixed success text when
				// logout starts.
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONLOGOUTSUCCESS, "logout successful");
			}
		});
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_BACKUP_START, 
				new SnwHandlerForNotification<Activity, SnwError>(getCurrentActivity()) {
			@Override
			public void handle(Activity receiver, SnwError param) {
				// The core singleton is read only to log its ident code at debug level before
				// backup is reported to Unity.
				SnwCore core = SnwCore.getInstance();
				SnwLogUtils.d("Received backup Start notification");
				SnwLogUtils.d("ident_code = " + core.getIdentCode());
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONBACKUPSUCCESS, "backup successful");
			}
		});
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_RESIGN_START, 
				new SnwHandlerForNotification<Activity, SnwError>(getCurrentActivity()) {
			@Override
			public void handle(Activity receiver, SnwError param) {
				// Same pattern as logout: the parameter is not read and a fixed text is sent.
				SnwLogUtils.d("Received resign Start notification");
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONRESIGNSUCCESS, "resign successful");
			}
		});
	}
	
}
