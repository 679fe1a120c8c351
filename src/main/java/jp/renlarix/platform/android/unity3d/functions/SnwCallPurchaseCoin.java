/*
 * Starts a coin purchase from Unity. run() registers a success observer and a failure observer on
 * the current Activity, then calls purchaseCoin on a new SnwPayment. Both replies are wrapped by
 * createResponseJson under the key 'purchaseCoin'. Success sends OnSuccess with a null body, and
 * failure sends OnFailure with the error as JSON.
 */
package jp.renlarix.platform.android.unity3d.functions;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.common.SnwHandlerForNotification;
import jp.renlarix.platform.android.common.SnwNotificationCenter;
import jp.renlarix.platform.android.seq.SnwPayment;
import jp.renlarix.platform.android.unity3d.util.SnwUtils;

/**
 * コイン購入機能を呼び出す場合
 *
 */
public class SnwCallPurchaseCoin extends SnwAbstractFunction {
	/** 引数名(オプション)  */
	public static final String KEY_OPTIONS = "options";
	/** リスナー向けキー名 */
	public static final String LISTENER_KEY = "purchaseCoin";

	/**
	 * コンストラクタ
	 * @param options 引数
	 */
	public SnwCallPurchaseCoin(Map<String, Object> options) {
        super(options);
	}

	/**
	 * 処理を実行します。
	 */
	public void run() {
		// 通知センタの取得
		SnwNotificationCenter nc = SnwNotificationCenter.getInstance();

		// Registered before purchaseCoin is called, so a result posted during that call is still
		// caught.
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_PURCHASE_SUCCESSFUL, new Runnable() {
			@Override
			public void run() {
				// A Runnable receives no payload, so the success body is null and only the key
				// tells Unity which call finished.
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS, 
						SnwUtils.createResponseJson(LISTENER_KEY, null));
			}
		});
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_PURCHASE_FAILED,
				new SnwHandlerForNotification<Activity, SnwError>(getCurrentActivity()) {
			@Override
			public void handle(Activity receiver, SnwError param) {
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE, 
						SnwUtils.createResponseJson(LISTENER_KEY, SnwUtils.convertErrorToJson(param)));
			}
		});

		// API実行
		SnwPayment seqPayment = new SnwPayment(getCurrentActivity());
		seqPayment.purchaseCoin();
	}

}
