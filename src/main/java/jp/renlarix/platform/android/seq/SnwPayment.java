/*
 * Runs the client side of purchases: coin buying opens SnwPaymentActivity on a configured URL, and
 * item buying first creates a server transaction, saves its options in preferences under the
 * transaction id, then opens a confirm page whose URL carries that id and a currency type.
 * closeTransaction reads those saved options back, adds the app id and posts a close action for
 * the same id. Transaction calls block the calling thread on a one-task executor for up to
 * SnwRequestDownloader.WAIT_TIME_DEFAULT seconds. Failures become SnwError values built from
 * category, function and detail codes, and are posted through SnwNotificationCenter or returned in
 * SnwResult.
 */
package jp.renlarix.platform.android.seq;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.renlarix.platform.android.api.SnwApiBase;
import jp.renlarix.platform.android.api.SnwReceipt;
import jp.renlarix.platform.android.api.common.SnwApiCallable;
import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.SnwResponseWithStatus;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.api.dto.SnwPaymentItemDto;
import jp.renlarix.platform.android.api.dto.SnwReceiptDto;
import jp.renlarix.platform.android.common.SnwHelpers;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.common.SnwNotificationCenter;
import jp.renlarix.platform.android.common.SnwResult;
import jp.renlarix.platform.android.common.SnwServiceConnection;
import jp.renlarix.platform.android.internal.SnwCore;
import jp.renlarix.platform.android.ui.SnwPaymentActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 決済関連のAPIを提供します
 */
public class SnwPayment extends SnwApiBase {
	/**
	 * Context for every Intent and startActivity call here, and the package name sent to the
	 * billing service in consumePurchase.
	 */
	private Activity activity;

	/**
	 * Keys for the JSON request and response bodies; the create request uses "appid" at top level,
	 * while the close request puts "appId" inside the options map.
	 */
	private static final String KEY_APPLICATION_ID = "appid";
	private static final String KEY_TRANSACTION_ID = "transactionId";
	private static final String KEY_TRANSACTION_TARGET = "target";
	private static final String KEY_TRANSACTION_ACTION = "action";
	private static final String KEY_TRANSACTION_OPTION_APPLICATION_ID = "appId";
	private static final String KEY_TRANSACTION_STATUS = "status";
	private static final String KEY_PAYMENT_ITEMS = "items";
	
	/**
	 * Values sent to or expected back from the transaction API; the currency type codes are
	 * appended to the confirm URL, not sent in a body.
	 */
	private static final String VALUE_TARGET_COIN = "coin";
	private static final String VALUE_TARGET_ITEM = "item";
	private static final String VALUE_TRANSACTION_ACTION_CREATE = "create";
	private static final String VALUE_TRANSACTION_ACTION_START = "start";
	private static final String VALUE_TRANSACTION_ACTION_CANCEL = "cancel";
	private static final String VALUE_TRANSACTION_ACTION_CLOSE = "close";
	private static final String VALUE_TRANSACTION_STATUS_CREATED = "created";
	private static final String VALUE_TRANSACTION_STATUS_STARTED = "started";
	private static final String VALUE_TRANSACTION_STATUS_CLOSED = "closed";
	private static final String VALUE_TRANSACTION_STATUS_CANCELED = "canceled";
	private static final String VALUE_CURRENCY_TYPE_COIN = "10";
	private static final String VALUE_CURRENCY_TYPE_GOOGLE = "0";
	private static final String VALUE_CURRENCY_TYPE_POINT = "20";

	/**
	 * Public, so other code can read the transaction id back out of the confirm page's query
	 * string under the same name.
	 */
	public static final String KEY_TRANSACTION_ID_FOR_WEB_PARAM = "transaction_id";
	private static final String KEY_CURRENCY_TYPE_FOR_WEB_PARAM = "currency_type";

	/**
	 * Each value picks three things in purchaseItem: COIN gives category "03", target "coin" and
	 * currency "10"; STORE gives "04", "item" and "0"; POINT gives "20", "item" and "20".
	 */
	public static enum SnwPurchaseType {
		COIN, POINT, STORE
	}

	/**
	 * トランザクションIDごとのオプション情報
	 */
	public static Map<String, Map<String, String>> optionsMap = new HashMap<String, Map<String, String>>();

	/**
	 * The activity is kept for the object's lifetime and used as the launch context for every
	 * purchase screen.
	 */
	public SnwPayment(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 通貨を購入する場合に使用します。<br>
	 * このメソッドを呼び出すことによりコイン購入画面へ遷移します。
	 */
	public void purchaseCoin() {
		SnwLogUtils.d("SnwPayment.purchaseCoin is called.");

		// Network is checked before the URL setting is read, so an offline device reports detail
		// "900" even when the URL is also missing.
		if (!SnwHelpers.isNetworkAvailable()) {
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_PURCHASE_FAILED, 
				createSnwError("02", "99", "900", "Network is unavailable."));
			return;
		}

		// Only the first value of the coin_select_url setting is used; a null or empty value fails
		// with detail "999" and no screen opens.
		String url = SnwCore.getInstance().getFirstCommonSetting(SnwCore.COMMON_SETTING_COIN_SELECT_URL);
		if (url == null || url.isEmpty()) {
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_PURCHASE_FAILED, 
				createSnwError("02", "99", "999", "coin_select_url is not found."));
			return;
		}

		// Coin buying needs no server transaction; the activity gets only the URL and the coin
		// payment type.
		Intent intent = new Intent(activity, SnwPaymentActivity.class);
		intent.putExtra(SnwPaymentActivity.INTENT_KEY_URL, url);
		intent.putExtra(SnwPaymentActivity.INTENT_KEY_PAYMENT_TYPE, SnwPaymentActivity.INTENT_VALUE_PAYMENT_TYPE_COIN);
		activity.startActivity(intent);
	}
	
	/**
	 * アイテムを購入する場合に使用します。<br>
	 * トランザクションを作成し、アイテム購入確認画面へ遷移します。
	 * @param type アイテムの購入通貨タイプ
	 * @param paymentItemDtoList 購入対象items DTOリスト
	 * @param optionMap オプション情報
	 */
	public void purchaseItem(SnwPurchaseType type, List<SnwPaymentItemDto> paymentItemDtoList, Map<String, String> optionMap) {

		SnwLogUtils.d("SnwPayment.purchaseItem is called.");
		
		// The null check must come first because the category code is derived from type; with no
		// type the error uses the generic category "99".
		if (type == null) {
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED, 
					createSnwError("99", "99", "999", "type is required."));
			return;
		}

		String categoryCode;
		if (type == SnwPurchaseType.COIN) {
			categoryCode = "03";
		} else if (type == SnwPurchaseType.STORE) {
			categoryCode = "04";
		} else {
			categoryCode = "20";
		}
		// After this point every error carries the type's category code, e.g. a POINT purchase
		// offline reports ("20", "99", "900").
		if (!SnwHelpers.isNetworkAvailable()) {
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED, 
				createSnwError(categoryCode, "99", "900", "Network is unavailable."));
			return;
		}

		// A null list and an empty list are both rejected with detail "099", before any server
		// call is made.
		if (paymentItemDtoList == null || paymentItemDtoList.isEmpty()) {
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED, 
				createSnwError(categoryCode, "99", "099", "items are required."));
			return;
		}

		//1. transactionIdの取得
		String target;
		// Only COIN uses the "coin" target; STORE and POINT both create "item" transactions.
		if (type == SnwPurchaseType.COIN) {
			target = VALUE_TARGET_COIN;
		} else {
			target = VALUE_TARGET_ITEM;
		}

        // Blocks this thread until the create call ends or times out; any failure from it is
        // posted unchanged and nothing is saved or launched.
        SnwResult<String> result = createTransaction(target, paymentItemDtoList, optionMap, categoryCode);
        if(!result.success()){
            SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED, result.getError());
            return;
        }
        String transactionId = result.getValue();

		//2. optionsの保存
		JSONObject options = new JSONObject(optionMap != null ? optionMap : new HashMap<String, String>());
		// The options are stored under the transaction id itself as the preference key, with a
		// null optionMap saved as an empty object; closeTransaction later reads this key back.
		SnwCore.getInstance().setPrefString(transactionId, options.toString());

		//3. SnwPaymentActivityによるサイト表示
		String url = SnwCore.getInstance().getFirstCommonSetting(SnwCore.COMMON_SETTING_ITEM_CONFIRM_URL);
		// This check runs after the transaction was created and its options saved, so on this
		// failure both remain; the function code here is "01", unlike the "99" used for
		// pre-checks.
		if (url == null || url.isEmpty()) {
			SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED, 
				createSnwError(categoryCode, "01", "999", "item_confirm_url is not found."));
			return;
		}
		Intent intent = new Intent(activity, SnwPaymentActivity.class);
		// For example, with id abc and COIN, the URL ends in ?transaction_id=abc&currency_type=10.
		// The id is appended exactly as the server returned it.
		url = url + "?" + KEY_TRANSACTION_ID_FOR_WEB_PARAM + "=" + transactionId;
		// The branch sets both the currency code in the URL and the payment type extra, so the web
		// page and the activity agree on how the items are paid.
		if (type == SnwPurchaseType.COIN) {
			url = url + "&" + KEY_CURRENCY_TYPE_FOR_WEB_PARAM + "=" + VALUE_CURRENCY_TYPE_COIN;
			intent.putExtra(SnwPaymentActivity.INTENT_KEY_PAYMENT_TYPE, SnwPaymentActivity.INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN);
		} else if (type == SnwPurchaseType.POINT) {
			url = url + "&" + KEY_CURRENCY_TYPE_FOR_WEB_PARAM + "=" + VALUE_CURRENCY_TYPE_POINT;
			intent.putExtra(SnwPaymentActivity.INTENT_KEY_PAYMENT_TYPE, SnwPaymentActivity.INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_POINT);
		} else {
			// Store billing carries only the first item's product id to the activity; any further
			// items in the list reach the server but not the billing flow.
			url = url + "&" + KEY_CURRENCY_TYPE_FOR_WEB_PARAM + "=" + VALUE_CURRENCY_TYPE_GOOGLE;
			intent.putExtra(SnwPaymentActivity.INTENT_KEY_PAYMENT_TYPE, SnwPaymentActivity.INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING);
			intent.putExtra(SnwPaymentActivity.INTENT_KEY_PRODUCT_ID, paymentItemDtoList.get(0).getProductId());
		}
		// The transaction id goes to the activity both as its own extra and inside the URL.
		intent.putExtra(SnwPaymentActivity.INTENT_KEY_TRANSACTION_ID, transactionId);
		intent.putExtra(SnwPaymentActivity.INTENT_KEY_URL, url);
		activity.startActivity(intent);

	}

    /**
     * Posts a create request shaped as {option?, appid, action: "create", items: [...]} and
     * returns the new transaction id. Success needs HTTP 201, a result equal to
     * VALUE_RESULT_SUCCESS, status "created" and a transactionId; each missing piece yields
     * function "00" with the status code as detail.
     */
    private SnwResult<String> createTransaction(String target, List<SnwPaymentItemDto> paymentItemDtoList,
                                                Map<String, String> optionMap, String categoryCode){
        SnwCore core = SnwCore.getInstance();
    	String url = core.getPaymentTransactionUrl();

        Map<String, Object> requestParams = new HashMap<String, Object>();
        // The option key is left out of the request entirely when no options were given, rather
        // than sent as null.
        if(optionMap != null)
        	requestParams.put(KEY_OPTION, optionMap);
        requestParams.put(KEY_APPLICATION_ID, core.getAppId());
        requestParams.put(KEY_TRANSACTION_ACTION, VALUE_TRANSACTION_ACTION_CREATE);

        List<Map<String, Object>> paymentItemList = new ArrayList<Map<String, Object>>();
        // Each DTO converts itself to a map, so the items array keeps the caller's list order.
        for (SnwPaymentItemDto dto : paymentItemDtoList) {
        	paymentItemList.add(dto.convertIntoMap());
		}
        requestParams.put(KEY_PAYMENT_ITEMS, paymentItemList);

        // Calling shutdown right after submit lets awaitTermination act as a timed wait on the
        // single task; on timeout shutdownNow interrupts it and the call fails with detail "999".
        ExecutorService es = Executors.newSingleThreadExecutor();
		Future<SnwResponseWithStatus<JSONObject>> future = es.submit(new SnwApiCallable(url, SnwRequestDownloader.HttpMethod.POST_JSON, requestParams));
	
		try {
			// shutdown。以降、ExecutorServiceがシャットダウンされます。
			es.shutdown();
			
			// 終了待ちをします。現在タスクを行っているスレッドが（シャットダウンの意思表明後に）終了するか、 
			// タイムアウトが発生するか、またはこのスレッドが割り込まれるまで、このメソッドはブロックされます。 
			if (!es.awaitTermination(SnwRequestDownloader.WAIT_TIME_DEFAULT, TimeUnit.SECONDS)) {
				// タイムアウト。
				
				// 強制的にシャットダウンします。 
				es.shutdownNow();
                return new SnwResult<String>(createSnwError(categoryCode, "00", "999", "API calling is interrupted."));
			}
		} catch(InterruptedException e) {
			SnwLogUtils.e("awaitTermination interrupted:", e);
			// 強制的にシャットダウンします。
			es.shutdownNow();
			//終了待ちの間にinterruptされた場合。
            return new SnwResult<String>(createSnwError(categoryCode, "00", "999", "Shutdown process is interrupted."));
		}

		try {
			// Once termination has been seen, the task is done, so get returns at once with its
			// result or throws ExecutionException.
			SnwResponseWithStatus<JSONObject> snwResponse = future.get();
			// Kept as text because the status code is used as the detail code of each
			// response-check error, e.g. "201".
			String strStatusCode = snwResponse.getStatusCode().toString();
			switch(snwResponse.getStatusCode()) {
			case HttpURLConnection.HTTP_CREATED:
				JSONObject responseJson = snwResponse.getResponse();
				if(responseJson == null) {
                    return new SnwResult<String>(createSnwError(categoryCode, "00", strStatusCode, "response is empty."));
                }else{
                    // equals compares against whatever JSON value is stored, so a result field
                    // holding a non-string value fails this check.
                    if(responseJson.has(KEY_RESULT) && VALUE_RESULT_SUCCESS.equals(responseJson.get(KEY_RESULT))){
                        if(responseJson.has(KEY_TRANSACTION_STATUS) && VALUE_TRANSACTION_STATUS_CREATED.equals(responseJson.get(KEY_TRANSACTION_STATUS))){
                            if(responseJson.has(KEY_TRANSACTION_ID)){
                                String transactionId = responseJson.getString(KEY_TRANSACTION_ID);
                                SnwLogUtils.d("success. transactionId=" + transactionId);
                                return new SnwResult<String>(transactionId);
                            }else{
                                return new SnwResult<String>(createSnwError(categoryCode, "00", strStatusCode, "response has no transactionId."));
                            }
                        }else{
                            return new SnwResult<String>(createSnwError(categoryCode, "00", strStatusCode, "response has invalid transaction status."));
                        }
                    }else{
                        return new SnwResult<String>(createSnwError(categoryCode, "00", strStatusCode, "response has invalid result."));
                    }
                }
			// Every status other than 201, 200 included, is turned into an error by json2SnwError
			// from the response body, with function code "00".
			default:
				SnwLogUtils.d("failed in creating transactionId. statusCode=" + snwResponse.getStatusCode());
                JSONObject response = snwResponse.getResponse();
                SnwError error = SnwHelpers.json2SnwError(categoryCode, "00", response);
                return new SnwResult<String>(error);
			}
		} catch (InterruptedException e) {
			SnwLogUtils.e("failed in creating transaction.", e);
		} catch (ExecutionException e) {
			SnwLogUtils.e("failed in creating transaction.", e);
		} catch (JSONException e) {
			SnwLogUtils.e("failed in creating transaction.", e);
		}
        // Reached only through the caught exceptions, all of which collapse to one generic detail
        // "999" error after being logged.
        return new SnwResult<String>(createSnwError(categoryCode, "00", "999", "System error occurred."));
    }
		
	/**
	 * トランザクションをクローズします。<br>
	 * 保存済みのoptionsにアプリケーションIDを加えてクローズAPIに送信します。
	 * @param transactionId クローズ対象のトランザクションID
	 * @param category 呼び出し元のカテゴリーコード（エラー用）
	 * @param function 呼び出し元のファンクションコード（エラー用）
	 * @return SnwResult 成功時：null、失敗時：SnwError
	 */
	public SnwResult<Void> closeTransaction(String transactionId, String category, String function) {
		// Returns a SnwResult with a null value on success, or an SnwError using the caller's
		// category and function codes, so errors point at whichever flow asked for the close.
		SnwCore core = SnwCore.getInstance();
    	//URLにトランザクションIDを追記
		String url = core.getPaymentTransactionUrl() + "/" + transactionId;

		Map<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put(KEY_TRANSACTION_ACTION, VALUE_TRANSACTION_ACTION_CLOSE);
        Map<String, String> options = null;
        // Reads back the options purchaseItem saved; a missing key yields "{}", and a parse
        // failure or null conversion leaves an empty map, so the close is still sent.
        try {
            JSONObject json = new JSONObject(SnwCore.getInstance().getPrefString(transactionId, "{}"));
            options = SnwHelpers.json2Item(json);
        } catch (JSONException e) {
        }
        if(options == null) {
            options = new HashMap<String, String>();
        }
        // The app id always ends up in options, overwriting any saved "appId" entry with the
        // current value.
        options.put(KEY_TRANSACTION_OPTION_APPLICATION_ID, core.getAppId());
        requestParams.put(KEY_OPTION, options);
        
        ExecutorService es = Executors.newSingleThreadExecutor();
		Future<SnwResponseWithStatus<JSONObject>> future = es.submit(new SnwApiCallable(url, SnwRequestDownloader.HttpMethod.POST_JSON, requestParams));
		
		// Same timed single-task wait as createTransaction, with errors carrying the caller's
		// codes and detail "999".
		try {
			// shutdown。以降、ExecutorServiceがシャットダウンされます。
			es.shutdown();

			// 終了待ちをします。現在タスクを行っているスレッドが（シャットダウンの意思表明後に）終了するか、 
			// タイムアウトが発生するか、またはこのスレッドが割り込まれるまで、このメソッドはブロックされます。 
			if (!es.awaitTermination(SnwRequestDownloader.WAIT_TIME_DEFAULT, TimeUnit.SECONDS)) {
				// タイムアウト。

				// 強制的にシャットダウンします。 
				es.shutdownNow();
                return new SnwResult<Void>(createSnwError(category, function, "999", "API calling is interrupted."));
			}
		} catch (InterruptedException e) {
			SnwLogUtils.e("awaitTermination interrupted:", e);
			// 強制的にシャットダウンします。
			es.shutdownNow();
			//終了待ちの間にinterruptされた場合。
            return new SnwResult<Void>(createSnwError(category, function, "999", "Shutdown process is interrupted."));
		}
		
		try {
			SnwResponseWithStatus<JSONObject> snwResponse = future.get();
			switch(snwResponse.getStatusCode()) {
			case HttpURLConnection.HTTP_CREATED:
                JSONObject responseJson = snwResponse.getResponse();
                if(responseJson == null) {
                    return new SnwResult<Void>(createSnwError(category, function, "999", "response is empty."));
                }else{
                    if(responseJson.has(KEY_RESULT) && VALUE_RESULT_SUCCESS.equals(responseJson.get(KEY_RESULT))){
                        // A close counts as successful only when the server echoes status
                        // "closed"; "created", "started" or "canceled" all fail here.
                        if(responseJson.has(KEY_TRANSACTION_STATUS) && VALUE_TRANSACTION_STATUS_CLOSED.equals(responseJson.get(KEY_TRANSACTION_STATUS))){
                            if(responseJson.has(KEY_TRANSACTION_ID)){
                                // The logged id is the one requested, not the one in the response,
                                // which is only checked for presence.
                                SnwLogUtils.d("success. transactionId=" + transactionId);
                                //メモリ上のオプション情報を削除
                                if(options != null && !options.isEmpty()){
                                    // Drops this transaction's entry from the shared static
                                    // optionsMap once the server confirms the close; the
                                    // preference entry written by purchaseItem is not removed
                                    // here.
                                    optionsMap.remove(transactionId);
                                }
                                return new SnwResult<Void>((Void) null);
                            }else{
                                return new SnwResult<Void>(createSnwError(category, function, "999", "response has no transactionId."));
                            }
                        }else{
                            return new SnwResult<Void>(createSnwError(category, function, "999", "response has invalid transaction status."));
                        }
                    }else{
                        return new SnwResult<Void>(createSnwError(category, function, "999", "response has invalid result."));
                    }
                }
			// Non-201 statuses are converted from the response body as in createTransaction, but
			// with the caller's category and function codes.
			default:
				SnwLogUtils.d("close transaction failure. statusCode=" + snwResponse.getStatusCode());
                JSONObject failedResponse = snwResponse.getResponse();
                SnwError error = SnwHelpers.json2SnwError(category, function, failedResponse);
                return new SnwResult<Void>(error);
			}
		} catch (InterruptedException e) {
			SnwLogUtils.e("close transaction failure.", e);
		} catch (ExecutionException e) {
			SnwLogUtils.e("close transaction failure.", e);
		} catch (JSONException e) {
			SnwLogUtils.e("close transaction failure.", e);
		}
        return new SnwResult<Void>(createSnwError(category, function, "999", "unknown error."));
	}

	/**
	 * 課金済アイテムの消費を行います。
	 * @param purchaseToken 課金済トークン
	 * @param serviceConnection サービスコネクション
	 */
	public void consumePurchase(String purchaseToken, SnwServiceConnection serviceConnection) {
		try {
			// Failures are only logged and never reported to the caller.
			int response = serviceConnection.getBillingService().consumePurchase(SnwServiceConnection.BILLING_VERSION, activity.getPackageName(), purchaseToken);
			if(response == SnwServiceConnection.RESULT_OK) {
				SnwLogUtils.d("consumePurchase successful.");
			} else {
				SnwLogUtils.d("consumePurchase failed. responseCode=" + response);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * レシートチェックAPIを呼び出します。<br>
	 * ステータスコード408でエラーとなった場合、countが3未満であればリトライします。
	 * @param transactionId トランザクションID
	 * @param receiptData レシート情報
	 * @param purchaseToken 課金済トークン
	 * @param count 現在の試行回数
	 * @param listener 結果を受け取るリスナー
	 */
	public void callCheckingReceiptApi(final String transactionId, final SnwReceiptDto receiptData, final String purchaseToken, final int count, final SnwOnRequestResultListener<Map<String, String>> listener){
		// count is the attempt number of this call and is passed in by the caller; every retry
		// adds one.
		SnwLogUtils.d("count=" + count);
			// The receipt check is asynchronous, so this method returns at once and results reach
			// the caller only through listener.
			new SnwReceipt().checkReceipt(transactionId, receiptData, new SnwOnRequestResultListener<Map<String, String>>() {

			@Override
			public void onResponse(int googleStatusCode, Map<String, String> googleStatusMessage) {
				// Success is passed through unchanged, whatever attempt it came on.
				listener.onResponse(googleStatusCode, googleStatusMessage);
			}
			@Override
			public void onError(SnwError error, int googleStatusCode) {
				//リトライ回数の上限に達した場合、または408タイムアウト以外の場合はエラーを通知
				if(count >= 3 || (count < 3 && googleStatusCode != 408)){
					SnwLogUtils.d("reaches max retry count, or statusCode is not able to retry. call onError...");
					listener.onError(error, googleStatusCode);
					SnwLogUtils.d("--------------------");
				}else{
					SnwLogUtils.d("retry...");
					// The retry starts immediately with no delay and the same receipt data, and
					// reports to the original listener.
					callCheckingReceiptApi(transactionId, receiptData, purchaseToken, count + 1, listener);
				}
			}
		});
	}

    /**
     * Argument order is category, function, detail code, then message, matching every call site in
     * this class.
     */
    private SnwError createSnwError(String categoryCode, String functionCode, String detailCode, String errMsg) {
        return new SnwError(categoryCode, functionCode, detailCode, errMsg);
    }

}
