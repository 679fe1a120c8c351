/*
 * Buys items from Unity. run() first reads the payment type, the items JSON and the options string
 * from the argument map. It then registers success and failure observers that answer under the key
 * 'purchaseItem'. Finally it passes the parsed items to SnwPayment.purchaseItem, with the purchase
 * type chosen from the numeric code.
 */
package jp.renlarix.platform.android.unity3d.functions;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.dto.SnwPaymentItemDto;
import jp.renlarix.platform.android.common.SnwHandlerForNotification;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.common.SnwNotificationCenter;
import jp.renlarix.platform.android.seq.SnwPayment;
import jp.renlarix.platform.android.unity3d.util.SnwUtils;

/**
 * アイテム購入機能を呼び出す場合
 *
 */
public class SnwCallPurchaseItem extends SnwAbstractFunction {
	/** リスナー向けキー名 */
	public static final String LISTENER_KEY = "purchaseItem";
	/** 引数名(支払い区分)  */
	public static final String KEY_PAYMENT_TYPE = "paymentType";
	/** 引数名(支払い区分名)  */
	public static final String KEY_PAYMENT_TYPE_NAME = "paymentTypeName";
	/** 支払い区分(ストア) */
	public static final int PURCHASE_TYPE_STORE = 0;
	/** 支払い区分(コイン) */
	public static final int PURCHASE_TYPE_COIN = 10;
	/** 支払い区分(ポイント) */
	public static final int PURCHASE_TYPE_POINT = 20;
	/** 引数名(決済詳細)  */
	public static final String KEY_ITEMS = "items";
	/** 引数名(オプション)  */
	public static final String KEY_OPTIONS = "options";

	/**
	 * コンストラクタ
	 * @param options 引数
	 */
	public SnwCallPurchaseItem(Map<String, Object> options) {
        super(options);
	}

	/**
	 * 処理を実行します。
	 */
	public void run() {
		// The 'paymentType' entry must be a boxed Integer: if it is missing, unboxing null throws
		// NullPointerException, and any other type throws ClassCastException. All these reads
		// happen before any observer is registered, so a bad map fails before anything is
		// registered.
		int type = (Integer)getOptions().get(KEY_PAYMENT_TYPE);
		String strItems = (String)getOptions().get(KEY_ITEMS);
		List<SnwPaymentItemDto> items = SnwUtils.jsonToItems(strItems);
		String options = (String)getOptions().get(KEY_OPTIONS);

		// 通知センタの取得
		SnwNotificationCenter nc = SnwNotificationCenter.getInstance();

		// Success carries no payload, so Unity gets OnSuccess with a null body under
		// 'purchaseItem'.
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_PURCHASE_ITEM_SUCCESSFUL, new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS, 
						SnwUtils.createResponseJson(LISTENER_KEY, null));
			}
		});
		nc.addObserver(getCurrentActivity(), SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED, 
				new SnwHandlerForNotification<Activity, SnwError>(getCurrentActivity()) {
			@Override
			public void handle(Activity receiver, SnwError error) {
				UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE, 
						SnwUtils.createResponseJson(LISTENER_KEY, SnwUtils.convertErrorToJson(error)));
			}
		});

		// API実行
		SnwPayment seqPayment = new SnwPayment(getCurrentActivity());
		SnwLogUtils.d("payment type : " + type);
		// Maps codes to purchase types: 10 to COIN, 0 to STORE and 20 to POINT. Any other code,
		// for example 5, matches no branch, so no purchase starts and nothing here sends Unity a
		// reply, although both observers stay registered.
		if (type == PURCHASE_TYPE_COIN) {
			seqPayment.purchaseItem(SnwPayment.SnwPurchaseType.COIN, items, SnwUtils.convertToMap(options));
		} else if (type == PURCHASE_TYPE_STORE) {
			seqPayment.purchaseItem(SnwPayment.SnwPurchaseType.STORE, items, SnwUtils.convertToMap(options));
		} else if (type == PURCHASE_TYPE_POINT) {
			seqPayment.purchaseItem(SnwPayment.SnwPurchaseType.POINT, items, SnwUtils.convertToMap(options));
		}
	}

}
