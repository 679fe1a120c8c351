/*
 * Starts authentication from Unity and routes its outcome back. run() first registers, on the
 * current Activity, one observer for the auth-success event and one for the auth-failure event,
 * then builds an SnwAuth and calls authenticate with the 'options' string converted to a map.
 * Success sends OnSuccessWithString with the user info as JSON wrapped under the key 'auth'.
 * Failure sends OnFailure with the error JSON under the same key.
 */
package jp.renlarix.platform.android.unity3d.functions;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.dto.SnwUserInfoDto;
import jp.renlarix.platform.android.common.SnwHandlerForNotification;
import jp.renlarix.platform.android.common.SnwNotificationCenter;
import jp.renlarix.platform.android.seq.SnwAuth;
import jp.renlarix.platform.android.unity3d.util.SnwUtils;

/**
 * 認証機能を呼び出す場合
 *
 */
public class SnwCallAuthenticate extends SnwAbstractFunction {
	/** 引数名(オプション)  */
	public static final String KEY_OPTIONS = "options";
	/** リスナー向けキー名 */
	public static final String LISTENER_KEY = "auth";

	/**
	 * コンストラクタ
	 * @param options 引数
	 */
	public SnwCallAuthenticate(Map<String, Object> options) {
        super(options);
	}

	/**
	 * 処理を実行します。
	 */
	public void run() {
		// 通知センタの取得
		SnwNotificationCenter nc = SnwNotificationCenter.getInstance();

		// Registered before authenticate runs, so a result posted during that call still finds a
		// handler.
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_AUTH_SUCCESSFUL,
				new SnwHandlerForNotification<Activity, SnwUserInfoDto>(getCurrentActivity()) {
			@Override
			public void handle(Activity receiver, SnwUserInfoDto param) {
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS_STRING, 
						SnwUtils.createResponseJson(LISTENER_KEY, SnwUtils.convertUserInfoToJson(param)));
			}
		});
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_AUTH_FAILED,
				new SnwHandlerForNotification<Activity, SnwError>(getCurrentActivity()) {
			@Override
			public void handle(Activity receiver, SnwError param) {
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE, 
						SnwUtils.createResponseJson(LISTENER_KEY, SnwUtils.convertErrorToJson(param)));
			}
		});

		// API実行
		SnwAuth seqAuth = new SnwAuth(getCurrentActivity());
		// The 'options' entry must be a String or null; any other type makes this cast throw
		// ClassCastException.
		seqAuth.authenticate(SnwUtils.convertToMap((String)getOptions().get(KEY_OPTIONS)));
	}

}
