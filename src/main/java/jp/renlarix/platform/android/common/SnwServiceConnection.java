/*
 * Wraps a ServiceConnection for the in-app billing service and keeps the billing interface while
 * connected. When the connection is established, onServiceConnected stores the interface and then
 * runs the Runnable given to the constructor; on disconnect the interface is cleared. getOwnedItem
 * queries purchases through that interface and returns the first purchase whose state is 0, or
 * null.
 */
package jp.renlarix.platform.android.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that manages serviceConnection.
 */
public class SnwServiceConnection {

	public final static int BILLING_VERSION = 3;
	public final static String KEY_PURCHASE_STATE = "purchaseState";
	public final static String KEY_PURCHASE_TOKEN = "purchaseToken";
	public final static String RESPONSE_CODE = "RESPONSE_CODE";
	public static final int RESULT_OK = 0;

	// コンストラクタで設定
	private ServiceConnection serviceConnection = null;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; getOwnedItem and
	 * getBillingService both reflect that.
	 */
	private IInAppBillingService billingService = null;

	/**
	 * コンストラクタ
	 * コンストラクタ内でServiceConnectionのオーバーライドも済ませる。
	 * 
	 * @param runnable
	 */
	public SnwServiceConnection (Runnable runnable) {
		createSnwServiceConnection(runnable);
	}

	/**
	 * serviceConnectionをオーバーライドしてcreateする
	 * 
	 * @param runnable : サービス接続が成功した後に呼ぶrunnable
	 */
	private void createSnwServiceConnection (final Runnable runnable) {
		// The runnable runs on every onServiceConnected, so a reconnect triggers it again, and it
		// sees billingService already set.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// インスタンス更新
				billingService = IInAppBillingService.Stub.asInterface(service);

				SnwLogUtils.d("===== serviceConnection was established =====");

				// 処理実行
				runnable.run();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// インスタンス削除
				billingService = null;
				SnwLogUtils.d("===== serviceConnection was closed =====");
			}
		};
	}

	/**
	 * Returns the raw purchase JSON string rather than a parsed object; null covers not connected,
	 * a non-OK response, and no matching purchase alike.
	 */
	public String getOwnedItem (Context context) {
		Bundle ownedItems;
		String ownedItem = null;
		try {

			if (billingService == null) {
				SnwLogUtils.w("owned item check was failed due to billingService is null");
			} else {

				// A null continuation token requests only the first page of owned "inapp"
				// purchases.
				ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
		
				// 正常にItemを取れた場合
				int response = ownedItems.getInt(RESPONSE_CODE);
				if ( response == RESULT_OK) {
		
					List<String> ownedItemList;
					ownedItemList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		
					for (String nowItem : ownedItemList) {
						// A purchase missing the purchaseState key throws JSONException, which
						// ends the search with a RuntimeException instead of skipping the entry.
						JSONObject json = new JSONObject(nowItem);
		
						// 購入状態確認
						if (json.getInt(KEY_PURCHASE_STATE) == 0) {
							ownedItem = nowItem;
							break;
						}
					}
				
				} else {
					SnwLogUtils.e("An Error has occured when getting owned items. response_code : " + response);
				}
			}
		} catch (RemoteException | JSONException e) {
			// Both remote and parse failures surface to the caller unchecked, so callers see an
			// exception rather than a null result.
			throw new RuntimeException(e);
		}

		return ownedItem;
	}

	public ServiceConnection getServiceConnection() {
		return serviceConnection;
	}

	public IInAppBillingService getBillingService() {
		return billingService;
	}
}
