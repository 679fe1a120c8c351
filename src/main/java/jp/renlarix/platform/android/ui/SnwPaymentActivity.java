package jp.renlarix.platform.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.renlarix.platform.android.R;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.api.dto.SnwReceiptDto;
import jp.renlarix.platform.android.common.SnwHelpers;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.common.SnwNotificationCenter;
import jp.renlarix.platform.android.common.SnwResult;
import jp.renlarix.platform.android.common.SnwServiceConnection;
import jp.renlarix.platform.android.internal.SnwCore;
import jp.renlarix.platform.android.seq.SnwPayment;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web view activity for payment pages. It overrides the base class's web view setup, finish and
 * close-notification hooks so that each purchase outcome is posted to SnwNotificationCenter
 * exactly where it happens.
 */
public class SnwPaymentActivity extends SnwWebViewActivity {

    /**
     * IntentにセットするKey。購入完了後かどうかを表す真偽値を設定する。trueの場合は購入後を意味する。
     */
    public static final String INTENT_KEY_PAYMENT_FINISHED="isPaymentFinished";

    /**
     * IntentにセットするKey。購入方式を表す値を格納するためのKey。
     */
    public static final String INTENT_KEY_PAYMENT_TYPE="paymentType";

    /**
     * IntentにセットするKey。プロダクトIDを格納するためのKey。
     */
    public static final String INTENT_KEY_PRODUCT_ID="productId";

    /**
     * IntentにセットするKey。トランザクションIDを格納するためのKey。
     */
    public static final String INTENT_KEY_TRANSACTION_ID="transactionId";

    /**
     * Intentにセットする値。課金依存リソース購入をセットするValue。
     */
    public static final int INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING=2;

    /**
     * Intentにセットする値。コイン購入をセットするValue。
     */
    public static final int INTENT_VALUE_PAYMENT_TYPE_COIN=99;

    /**
     * Intentにセットする値。コインで課金依存リソース購入をセットするValue。
     */
    public static final int INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN=1;

    /**
     * Intentにセットする値。ポイントで課金依存リソース購入をセットするValue。
     */
    public static final int INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_POINT=3;

    /**
     * Intentにセットする値。未消費アイテムをセットするValue。
     */
    public static final int INTENT_VALUE_PAYMENT_TYPE_UNCONSUMED=999;

    /**
     * Billing API Versionを指定する値。
     */
    private static final int BILLING_VERSION = 3;

    /**
     * インテントからの結果を受け取った際に判別するためのRequestCode
     */
    private static final int REQUEST_CODE_PURCHASE = 1001;

    /**
     * BillingAPIのレスポンスコードを表すKey
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * BillingAPIレスポンス箇コードの正常終了を表す値
     */
    private static final int RESULT_OK = 0;

    /* BillingAPIレスポンス箇コードの異常終了を表す値 */
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Keys read from the INAPP_PURCHASE_DATA JSON that the billing flow returns. The productId,
     * packageName and developerPayload keys are public, so code outside this class can see them.
     */
    private static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_PRODUCT_ID = "productId";
    public static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_PURCHASE_TIME = "purchaseTime";
    private static final String KEY_PURCHASE_STATE = "purchaseState";
    public static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
    /**
     * The purchase token is read from the billing JSON under "purchaseToken" but is sent to the
     * coin complete page under this shorter name inside the receipt map.
     */
    private static final String KEY_PURCHASE_TOKEN_FOR_WEB_PARAM = "token";
    /**
     * KEY_RECEIPT_DATA wraps the receipt map in the POST body. KEY_TRANSACTION_ID is used both in
     * that body and as the query name appended to the item complete URL.
     */
    protected static final String KEY_APPLICATION_ID = "appid";
    protected static final String KEY_RECEIPT_DATA = "receipt_data";
    protected static final String KEY_TRANSACTION_ID = "transaction_id";

    /**
     * Extra of the purchase result intent that holds the purchase JSON string read in
     * onActivityResult.
     */
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /**
     * The receipt check listener compares check_result only against OK. NG, a missing value or any
     * other string is handled as an invalid receipt.
     */
    private static final String VALUE_CHECK_RESULT_NG = "NG";
    public static final String KEY_CHECK_RESULT = "check_result";
    public static final String VALUE_CHECK_RESULT_OK = "OK";

    /**
     * Coin purchases get the payload "coin_" plus a random UUID, while item purchases use the
     * transaction id as their payload. checkOwnedItems tells the two apart by this prefix, and
     * finishPurchase never sends a transaction id that starts with it.
     */
    public static final String PAYLOAD_PREFIX_COIN = "coin_";

    /**
     * Query parameter of the coin select callback that carries the product id to buy.
     */
    private static final String KEY_ITEM_ID = "item_id";

    /**
     * The callbacks are matched with startsWith, so a query string after these prefixes, such as
     * the cancel or item_id parameter, still matches.
     */
    private static final String APP_COIN_SELECT_CALLBACK = "app://coin_select_callback";
    private static final String APP_COIN_COMPLETE_CALLBACK = "app://coin_complete_callback";
    private static final String APP_ITEM_CONFIRM_CALLBACK = "app://item_confirm_callback";
    private static final String APP_ITEM_COMPLETE_CALLBACK = "app://item_complete_callback";

    /**
     * Read from the intent in onCreate, with -1 when it is absent. checkOwnedItems and the select
     * and confirm callbacks overwrite it. It picks the receipt handling in finishPurchase and the
     * events posted on close.
     */
    private int paymentType;

    /**
     * Stays null until the first page that passes isTrustedDomain finishes loading. It is created
     * only once and unbound in onDestroy. purchase and the consume calls use it, so a payment page
     * has to have loaded before a purchase can start.
     */
    private SnwServiceConnection snwServiceConnection = null;

    // 購入処理が完了状態かどうかを表すフラグ。
    private boolean isPaymentFinished = false;
    // 購入直後のレシート。未消費アイテムの場合はコイン購入でも存在することがある。
    private SnwReceiptDto receiptDto = null;
    // 購入処理に復帰中のかどうかを表すフラグ。
    private boolean isRecovery = false;
    // 通知済みかどうか。
    private boolean isNotified = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        SnwLogUtils.d("SnwPaymentActivity.onCreate");

        Intent intent = getIntent();

        // Both fields are set before super.onCreate runs, so the base class setup already sees the
        // intent values. A page opened without a type (SnwWebViewActivity.load, links) is no
        // payment, so its close is reported as a closed web view.
        paymentType = intent.getIntExtra(INTENT_KEY_PAYMENT_TYPE, -1);
        isPaymentFinished = intent.getBooleanExtra(INTENT_KEY_PAYMENT_FINISHED, false);

        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void setupWebView() {

        WebView webView = (WebView) findViewById(R.id.webview);

        // 設定
        // * JavaScriptの呼び出しON
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        // WebViewClientの設定
        webView.setWebViewClient(new SnwPaymentViewClient());
        // ChromeClientの設定
        setWebViewChromeClient(webView);
    }

    /**
     * Runs as the Runnable handed to SnwServiceConnection in onPageFinished. When getOwnedItem
     * returns purchase JSON, the purchase is finished as a recovery: the type is taken from the
     * payload and finishPurchase runs with that data. When it returns null, nothing happens.
     */
    private void checkOwnedItems() {

        try {

            final String data = snwServiceConnection.getOwnedItem(getBaseContext());

            if (data == null) {

                SnwLogUtils.d("unconsumed item was not found.");

            } else {

                showProgress();

                SnwLogUtils.d("unconsumed item was found. continue to finish purchasing.");

                JSONObject json = new JSONObject(data);
                String devPayload = json.getString(KEY_DEVELOPER_PAYLOAD);
                // The payload decides the type. For example, a payload of "coin_" plus a UUID
                // gives the coin type 99, and a transaction id such as "T100" gives item by
                // billing, 2.
                if (devPayload == null || devPayload.startsWith(PAYLOAD_PREFIX_COIN)) {

                    paymentType = INTENT_VALUE_PAYMENT_TYPE_COIN;
                    SnwLogUtils.d("paymentType : coin");

                    // Removing the extra makes getStringExtra return null in finishPurchase, so no
                    // transaction_id from the current intent is sent with the coin receipt being
                    // recovered.
                    getIntent().removeExtra(INTENT_KEY_TRANSACTION_ID);

                } else {

                    paymentType = INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING;
                    SnwLogUtils.d("paymentType : item by billing");

                }

                // With isRecovery set, finishPurchaseItem closes the transaction but shows no
                // complete page and posts no event, and the check listener hides the progress view
                // instead of finishing the activity.
                isRecovery = true;
                // finishPurchase touches the WebView and the progress views, so it is run on the
                // UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // RESULT_OK is passed because the purchase itself already completed;
                        // finishPurchase uses this code only in its no-data error.
                        finishPurchase(data, RESULT_OK);
                    }
                });
            }

        } catch (JSONException e) {
            // A malformed owned-item JSON is rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }

    }

    /**
     * devPayload null means a coin purchase and gets a generated coin payload; item purchases pass
     * their transaction id. The billing calls are posted through a Handler made on the calling
     * thread's Looper, so they run after the current callback returns.
     */
    private void purchase(final String productId, final String devPayload) {

        // Without the BILLING permission, the coin failure event is posted whatever the
        // paymentType is, and the activity closes.
        if (!SnwHelpers.hasPermission("com.android.vending.BILLING", this)) {
            SnwNotificationCenter.getInstance().postNotification(
                    SnwNotificationCenter.EVENT_PURCHASE_FAILED,
                    new SnwError(
                            "02",
                            "01",
                            "999",
                            "has not permission BILLING"
                            ));
            // isNotified is set before the finish so that notifyWebViewClosed does not post a
            // second, cancel-type event for the same failure.
            isNotified = true;
            finishWebView();
            return;
        }

        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {

                try {

                    // With no billing service bound yet, the failure event is chosen by type: the
                    // coin type gets EVENT_PURCHASE_FAILED, and every other type gets
                    // EVENT_PURCHASE_ITEM_FAILED.
                    if (snwServiceConnection.getBillingService() == null) {
                        if (paymentType == SnwPaymentActivity.INTENT_VALUE_PAYMENT_TYPE_COIN) {
                            SnwNotificationCenter.getInstance().postNotification(
                                    SnwNotificationCenter.EVENT_PURCHASE_FAILED,
                                    new SnwError(
                                            "02",
                                            "01",
                                            "999",
                                            "error billingService is null."
                                            ));
                        } else {
                            SnwNotificationCenter.getInstance().postNotification(
                                    SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED,
                                    new SnwError(
                                            "04",
                                            "01",
                                            "999",
                                            "error billingService is null."
                                            ));
                        }
                        isNotified = true;
                        finishWebView();
                        return;
                    }

                    String payload;

                    // For example, a transaction id "T100" is used as is, and null becomes "coin_"
                    // followed by a random UUID.
                    if (devPayload != null) {
                        payload = devPayload;
                    } else {
                        payload = PAYLOAD_PREFIX_COIN + UUID.randomUUID().toString();
                    }

                    // Requests a buy intent for an in-app ("inapp") product under billing API
                    // version 3. The payload sent here comes back in the purchase JSON as
                    // developerPayload.
                    Bundle buyIntentBundle = snwServiceConnection.getBillingService().getBuyIntent(
                            BILLING_VERSION, getPackageName(), productId,
                            "inapp", payload);

                    // Only response code 0 launches the purchase screen. Any other code ends the
                    // activity with a failure event.
                    int responseCode = buyIntentBundle.getInt(RESPONSE_CODE);

                    if (responseCode == RESULT_OK) {
                        // The screen is blocked before the purchase screen opens and stays blocked
                        // until finishPurchase or a failure path hides it or closes the activity.
                        showProgressUntouchableDisplay();

                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // The result comes back to onActivityResult under REQUEST_CODE_PURCHASE.
                        // The three zeros mean no extra intent flags.
                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
                    } else {
                        // purchase error
                        SnwLogUtils.d("purchase error. responseCode=" + responseCode);

                        // The billing code is carried as the third field; for example, response
                        // code 7 (item already owned) produces an error with 7 there.
                        SnwError error = new SnwError(
                                "02",
                                "01",
                                responseCode,
                                "in app billing error."
                                );

                        if (paymentType == INTENT_VALUE_PAYMENT_TYPE_COIN) {
                            SnwNotificationCenter.getInstance().postNotification(
                                    SnwNotificationCenter.EVENT_PURCHASE_FAILED,
                                    error
                                    );
                        } else {
                            SnwNotificationCenter.getInstance().postNotification(
                                    SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED,
                                    error
                                    );
                        }

                        isNotified = true;
                        finishWebView();
                    }

                } catch (RemoteException e) {
                    // These exceptions are only logged. The activity stays open and posts no event
                    // here.
                    SnwLogUtils.e("purchase error.", e);
                } catch (IntentSender.SendIntentException e) {
                    SnwLogUtils.e("purchase error.", e);
                }

            }
        });
    }

    /**
     * Only REQUEST_CODE_PURCHASE is handled here. Success needs both Activity.RESULT_OK and
     * billing code 0, and a missing RESPONSE_CODE extra reads as 0. Any other outcome is only
     * logged, so the page stays open and its later close reports the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_PURCHASE) {
            int responseCode = data.getIntExtra(RESPONSE_CODE, 0);

            if (resultCode == Activity.RESULT_OK && responseCode == RESULT_OK) {
                // success
                showProgressUntouchableDisplay();
                String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
                // The purchase data may be null or empty, in which case finishPurchase posts the
                // no-purchase-data failure.
                finishPurchase(purchaseData, responseCode);

            } else {
                SnwLogUtils.d("onError. responseCode=" + responseCode);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Parses the purchase JSON into receiptDto and then branches on paymentType. The coin types
     * post the receipt to the coin complete page. Item by billing has the receipt checked through
     * SnwPayment, then consumes the purchase and closes the transaction. Any other type throws.
     * Null or empty data posts an item failure.
     */
    private void finishPurchase(String purchaseData, final int responseCode) {

        if (purchaseData != null && !purchaseData.isEmpty()) {

            try {
                JSONObject json = new JSONObject(purchaseData);

                // getString throws JSONException when a key is missing, so a purchase JSON without
                // any one of these fields ends in the catch below with only a log entry.
                SnwLogUtils.d(KEY_ORDER_ID + " = " + json.getString(KEY_ORDER_ID));
                SnwLogUtils.d(KEY_PACKAGE_NAME + " = " + json.getString(KEY_PACKAGE_NAME));
                SnwLogUtils.d(KEY_PRODUCT_ID + " = " + json.getString(KEY_PRODUCT_ID));
                SnwLogUtils.d(KEY_PURCHASE_TIME + " = " + json.getString(KEY_PURCHASE_TIME));
                SnwLogUtils.d(KEY_PURCHASE_STATE + " = " + json.getString(KEY_PURCHASE_STATE));
                SnwLogUtils.d(KEY_DEVELOPER_PAYLOAD + " = " + json.getString(KEY_DEVELOPER_PAYLOAD));
                SnwLogUtils.d("purchaseToken = " + json.getString("purchaseToken"));
                SnwLogUtils.d("--------------------");

                final String productId = json.getString(KEY_PRODUCT_ID);
                final String packageName = json.getString(KEY_PACKAGE_NAME);
                final String purchaseToken = json.getString("purchaseToken");

                // Kept in the field so that the coin complete callback, notifyWebViewClosed and
                // onPageFinished (for item by coin) can later consume this purchase's token.
                receiptDto = new SnwReceiptDto();
                receiptDto.setProductId(productId);
                receiptDto.setPackageName(packageName);
                receiptDto.setToken(purchaseToken);

                SnwLogUtils.d("paymentType : " + paymentType);

                switch (paymentType) {
                    case INTENT_VALUE_PAYMENT_TYPE_COIN:
                    case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN:

                        SnwLogUtils.d("finished purchase coin...");

                        // レシートの内容を作成
                        final Map<String, Object> receiptDataMap = new HashMap<String, Object>();
                        receiptDataMap.put(KEY_PRODUCT_ID, receiptDto.getProductId());
                        receiptDataMap.put(KEY_PACKAGE_NAME, receiptDto.getPackageName());
                        receiptDataMap.put(KEY_PURCHASE_TOKEN_FOR_WEB_PARAM, receiptDto.getToken());

                        // Webリクエスト用パラメータを作成
                        Map<String, Object> param = new HashMap<String, Object>();
                        // For example, the body becomes
                        // {"receipt_data":{"productId":"p1","packageName":"pkg","token":"tk"},"transaction_id":"T100"},
                        // where transaction_id is present only under the check below.
                        param.put(KEY_RECEIPT_DATA, receiptDataMap);

                        String transactionId = getIntent().getStringExtra(SnwPaymentActivity.INTENT_KEY_TRANSACTION_ID);
                        // The id is sent only when it exists and does not start with the coin
                        // prefix: "T100" is added, while an id starting with "coin_" is left out.
                        if (transactionId != null && !transactionId.startsWith(SnwPaymentActivity.PAYLOAD_PREFIX_COIN)) {

                            // 未消費アイテムのトランザクションID
                            SnwLogUtils.d("coin purchase. transactionId = " + transactionId);

                            param.put(KEY_TRANSACTION_ID, transactionId);
                        }

                        SnwCore core = SnwCore.getInstance();
                        String completeUrl = core
                                .getFirstCommonSetting(SnwCore.COMMON_SETTING_COIN_COMPLETE_URL);

                        if (completeUrl != null && !completeUrl.isEmpty()) {

                            // Only the pure coin type is marked finished here; with the flag set,
                            // a later close consumes the token and reports success.
                            if (paymentType == INTENT_VALUE_PAYMENT_TYPE_COIN) {
                                isPaymentFinished = true;
                            }

                            // レシートを送信
                            JSONObject paramsJson = SnwHelpers.map2Json(param);
                            String params = paramsJson.toString();

                            SnwLogUtils.d("params=" + params);

                            WebView webView = (WebView) findViewById(R.id.webview);
                            // The JSON goes out as the POST body, and the coin complete page loads
                            // in this same WebView.
                            webView.postUrl(completeUrl, EncodingUtils.getBytes(params, "base64"));

                            hideProgressAndMaskViewDeleteListener();

                        } else {
                            // With no coin complete URL configured, the failure event is picked by
                            // type and the activity stays open.
                            SnwError error = new SnwError(
                                    "02",
                                    "01",
                                    "999",
                                    "coin_complete_url is not found."
                                    );

                            if (paymentType == INTENT_VALUE_PAYMENT_TYPE_COIN){
                                SnwNotificationCenter.getInstance().postNotification(
                                        SnwNotificationCenter.EVENT_PURCHASE_FAILED,
                                        error
                                        );
                            } else {
                                SnwNotificationCenter.getInstance().postNotification(
                                        SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED,
                                        error
                                        );
                            }
                        }

                        break;
                    // Item purchases through billing are checked by the app itself before the item
                    // counts as bought.
                    case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING:

                        /*
                         * アイテム購入時はアイテム確認オーダーをアプリで実施する
                         */
                        SnwLogUtils.d("finished purchase item...");

                        // チェッキング処理の実行
                    	String checkUrlDevPayload = json.getString(KEY_DEVELOPER_PAYLOAD);
                        final SnwPayment seq = new SnwPayment(this);

                        // The developer payload, which for item purchases is the transaction id,
                        // is sent together with the receipt and the token. The listener below
                        // receives the server's check_result.
                        seq.callCheckingReceiptApi(
                                checkUrlDevPayload,
                                receiptDto,
                                purchaseToken,
                                RESULT_OK,
                                new SnwOnRequestResultListener<Map<String, String>>() {

                                    @Override
                                    public void onResponse(int statusCode, Map<String, String> data) {
                                        String checkResult = data.get(KEY_CHECK_RESULT);
                                        SnwLogUtils.d("CheckingReceiptApi result = " + checkResult);

                                        // OK closes the transaction. Any other result clears the
                                        // stored purchase info in SnwCore and posts an
                                        // invalid-receipt failure.
                                        if (VALUE_CHECK_RESULT_OK.equals(checkResult)) {
                                            finishPurchaseItem();
                                        } else {
                                            /*
                                             * 不正と判断された場合は購入情報をクリアする
                                             */
                                            SnwCore core = SnwCore.getInstance();
                                            core.clearPurchaseInfo();
                                            SnwNotificationCenter.getInstance().postNotification(
                                                    "purchaseItemFailed",
                                                    new SnwError(
                                                            "19",
                                                            "00",
                                                            statusCode,
                                                            "Error! Invalid Receipt Data!"));
                                        }
                                        // The token is handed to consumePurchase whether the check
                                        // returned OK or not.
                                        new SnwPayment(SnwPaymentActivity.this).consumePurchase(purchaseToken, snwServiceConnection);

                                        SnwLogUtils.d("--------------------");
                                        SnwLogUtils.d("finished purchase item...");

                                        // In normal flow the activity closes after notifying. In
                                        // recovery, started by checkOwnedItems, the current page
                                        // stays and only the progress view is hidden.
                                        if (!isRecovery) {
                                            isNotified = true;
                                            finishWebView();
                                        } else {
                                            hideProgressAndMaskViewDeleteListener();
                                        }
                                    }

                                    @Override
                                    public void onError(SnwError error, int statusCode) {
                                        SnwLogUtils.d("onError.");
                                        SnwLogUtils.d("--------------------");
                                        SnwNotificationCenter.getInstance().postNotification("purchaseItemFailed", error);

                                        isNotified = true;
                                        finishWebView();
                                    }
                                });

                        break;
                    // Any other type, such as ITEM_BY_POINT (3) or the default -1, hides the
                    // progress view and then throws. Only JSONException is caught below, so this
                    // exception leaves the method.
                    default:

                        hideProgressAndMaskViewDeleteListener();
                        throw new RuntimeException();
                }

            } catch (JSONException e) {
                // JSON errors are logged only; no event is posted and the activity stays open.
                SnwLogUtils.e("purchase error.", e);

            }

        } else {
            // Missing purchase data always posts EVENT_PURCHASE_ITEM_FAILED, even for the coin
            // types, and carries the caller's response code.
            SnwNotificationCenter.getInstance().postNotification(
                    SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED,
                    new SnwError(
                            "02",
                            "01",
                            responseCode,
                            "no purchase data."));

            isNotified = true;
            finishWebView();
        }

    }

    /**
     * Closes the item transaction stored in SnwCore with the result and category codes "04". It is
     * called by the receipt check listener for billed items and by the item confirm callback for
     * items bought with coin. On success outside recovery, it opens a new payment activity at the
     * item complete URL.
     */
    private void finishPurchaseItem() {

        String resultCode = "04";
        String category = "04";

        SnwCore core = SnwCore.getInstance();
        String transactionId = core.getTransactionId();
        // The purchase info is cleared before the close call, so the local transactionId is the
        // only copy left of the id.
        core.clearPurchaseInfo();
        if (transactionId != null) {
            SnwPayment seq = new SnwPayment(this);
            // closeTransaction returns its SnwResult directly, so success or failure is known
            // before the next step.
            SnwResult<Void> result = seq.closeTransaction(transactionId,
                    resultCode,
                    category);

            // During recovery the transaction is still closed, but no page is opened and no event
            // is posted.
            if (!isRecovery) {
                if (result.success()) {
                    // 正しく処理された場合はitem_complete_urlを表示する
                    String completeUrl = core.getFirstCommonSetting(SnwCore.COMMON_SETTING_ITEM_COMPLETE_URL);
                    if (completeUrl != null && !completeUrl.isEmpty()) {
                        // For example, a configured URL U with transaction id "T100" becomes
                        // U?transaction_id=T100.
                        completeUrl += "?" + KEY_TRANSACTION_ID + "=" + transactionId;

                        final String url = completeUrl;
                        // The new activity is started from a main-looper Handler, so it does not
                        // matter which thread the check listener calls back on.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                // The new activity starts with isPaymentFinished true and the type
                                // item by billing, so closing it goes through closedByUser and
                                // posts purchaseItemSuccessful.
                                Intent intent = new Intent(SnwPaymentActivity.this, SnwPaymentActivity.class);
                                intent.putExtra(INTENT_KEY_URL, url);
                                intent.putExtra(INTENT_KEY_PAYMENT_FINISHED, true);
                                intent.putExtra(INTENT_KEY_PAYMENT_TYPE, INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING);
                                startActivity(intent);
                            }
                        });


                    } else {
                        // When no item complete URL is set, EVENT_PURCHASE_FAILED is posted with
                        // "04" as its first field.
                        SnwNotificationCenter.getInstance().postNotification(
                                SnwNotificationCenter.EVENT_PURCHASE_FAILED,
                                new SnwError(
                                        resultCode,
                                        "01",
                                        "999",
                                        "item_confirm_url is not found."
                                        )
                                );
                    }
                } else {
                    // A failed close reports the error returned in the SnwResult.
                    SnwNotificationCenter.getInstance().postNotification(
                            SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED,
                            result.getError()
                            );

                }
            }
        } else {
            // トランザクションIDがない場合はエラーログを残す
            SnwLogUtils.e("transactionId was not found. please escalate to usersupport.");
            // Without a transaction id nothing is closed, and only the log entry and this failure
            // event are left.
            SnwNotificationCenter.getInstance().postNotification(
                    SnwNotificationCenter.EVENT_PURCHASE_FAILED,
                    new SnwError(
                            resultCode,
                            "01",
                            "03",
                            "no transaction was found."
                            )
                    );
        }

    }

    /**
     * WebViewが閉じられた時に購入結果を通知する
     */
    private void closedByUser() {

        // After a finished purchase, the coin type reports purchaseSuccessful and every other
        // type, -1 included, reports purchaseItemSuccessful. Before completion, each type gets its
        // own cancel error, with "02", "03" or "04" as the first field.
        if (isPaymentFinished) {
            switch (paymentType) {
                case INTENT_VALUE_PAYMENT_TYPE_COIN:
                    SnwLogUtils.d("post notification purchaseSuccessful");
                    SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_PURCHASE_SUCCESSFUL);
                    break;
                case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN:
                case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_POINT:
                case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING:
                case INTENT_VALUE_PAYMENT_TYPE_UNCONSUMED:
                default:
                    SnwLogUtils.d("post notification purchaseItemSuccessful");
                    SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_PURCHASE_ITEM_SUCCESSFUL);
                    break;
            }
        } else {

            switch (paymentType) {
                case INTENT_VALUE_PAYMENT_TYPE_COIN:
                    SnwLogUtils.d("post notification purchaseFailed");
                    SnwNotificationCenter.getInstance().postNotification(
                            SnwNotificationCenter.EVENT_PURCHASE_FAILED,
                            new SnwError(
                                    "02",
                                    "01",
                                    "000",
                                    "canceled by user."
                                    ));
                    break;
                case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN:
                    SnwLogUtils.d("post notification purchaseItemFailed");
                    SnwNotificationCenter.getInstance().postNotification(
                            SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED,
                            new SnwError(
                                    "03",
                                    "01",
                                    "000",
                                    "canceled by user."
                                    ));
                    break;
                case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING:
                    SnwLogUtils.d("post notification purchaseItemFailed");
                    SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_PURCHASE_ITEM_FAILED,
                            new SnwError(
                                    "04",
                                    "01",
                                    "000",
                                    "canceled by user."
                                    ));
                    break;
                case INTENT_VALUE_PAYMENT_TYPE_UNCONSUMED:
                default:

                    // trustedActivity and untrustedActivity are fields of the base class;
                    // EVENT_FINISH_WEB_VIEW is posted only when both are null.
                    if (trustedActivity == null && untrustedActivity == null) {
                        SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_FINISH_WEB_VIEW);
                    }

                    break;
            }

        }
    }

    /**
     * 明示的にfinish()を呼び出す
     */
    @Override
    protected void finishWebView() {
        // finish() alone posts nothing, so each caller that has already reported a result sets
        // isNotified first.
        finish();
    }

    /**
     * Setting isNotified after the base class reports the error keeps the later close from posting
     * a second event.
     */
    @Override
    protected void notifyWebViewError(String category, String resultCode, String detailCode, String message) {
        super.notifyWebViewError(category, resultCode, detailCode, message);
        isNotified = true;
    }

    /**
     * Runs only if nothing has been reported yet. The token comes from receiptDto and stays null
     * when no purchase was completed in this activity.
     */
    @Override
    protected void notifyWebViewClosed() {

        // 通知済みの場合は何もしない
        if (!isNotified) {

            String token = null;
            if (receiptDto != null) {
                token = receiptDto.getToken();
            }
            switch (paymentType) {
                // An unconsumed item is consumed when a token exists, and no event is posted.
                case INTENT_VALUE_PAYMENT_TYPE_UNCONSUMED:

                    if (token != null) {
                        SnwPayment seq = new SnwPayment(this);
                        seq.consumePurchase(token, snwServiceConnection);
                    }

                    break;
                case INTENT_VALUE_PAYMENT_TYPE_COIN:
                case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING:

                    // For coin and billed items, a finished purchase first has its token consumed
                    // and then gets its success or cancel event from closedByUser.
                    if (isPaymentFinished) {
                        // 購入済みの場合はレシートを消費する
                        SnwPayment seq = new SnwPayment(this);
                        seq.consumePurchase(token, snwServiceConnection);
                    }

                    closedByUser();

                    break;
                case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN:
                case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_POINT:

                    // No token is consumed here; for item by coin the token is consumed in
                    // onPageFinished instead.
                    closedByUser();

                    break;
                default:

                    // Types without a case, such as -1, consume only after a finished purchase and
                    // then use the base close notification.
                    if (isPaymentFinished) {
                        // 購入していたらレシートを削除
                        SnwPayment seq = new SnwPayment(this);
                        seq.consumePurchase(token, snwServiceConnection);

                    }

                    super.notifyWebViewClosed();

                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {

        // The connection exists only after the service was bound in onPageFinished, so the unbind
        // happens only in that case.
        if (snwServiceConnection != null) {
            if (snwServiceConnection.getServiceConnection() != null) {
                unbindService(snwServiceConnection.getServiceConnection());
            }
        }

        super.onDestroy();

    }

    /**
     * Prefix test of url against the four configured purchase page URLs; a setting that is null is
     * skipped. For example, with a coin select URL S, the URL S?page=2 returns true.
     */
    protected boolean isPurchaseUrl(String url) {
        SnwCore core = SnwCore.getInstance();

        List<String> purchaseUrl = Arrays.asList(
                core.getFirstCommonSetting(SnwCore.COMMON_SETTING_COIN_SELECT_URL),
                core.getFirstCommonSetting(SnwCore.COMMON_SETTING_COIN_COMPLETE_URL),
                core.getFirstCommonSetting(SnwCore.COMMON_SETTING_ITEM_CONFIRM_URL),
                core.getFirstCommonSetting(SnwCore.COMMON_SETTING_ITEM_COMPLETE_URL)
                );

        for (String t : purchaseUrl) {
            if (t != null && url.startsWith(t)) {
                return true;
            }
        }
        return false;
    }

    protected class SnwPaymentViewClient extends SnwWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            // Matches the showProgress call in onPageStarted.
            hideProgress();

            // 前回URLとして記録
            prevUrl = url;

            // サービスのバインド
            if (snwServiceConnection == null && isTrustedDomain(url)) {
                // The service is bound once, on the first finished page that passes
                // isTrustedDomain. Its callback runs checkOwnedItems, which is how an unfinished
                // purchase is resumed.
                snwServiceConnection = new SnwServiceConnection(new Runnable() {

                            @Override
                            public void run() {
                                checkOwnedItems();
                            }
                        });

                // Pinning the intent to the Play Store package makes it explicit, which
                // bindService requires on Android 5.0 and later.
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");

                bindService(intent, snwServiceConnection.getServiceConnection(), Context.BIND_AUTO_CREATE);
            }


            // コインでのアイテム購入の場合はページ読み込み後にレシートを消費する
            if (paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN) {
                // receiptDto is set only by finishPurchase, so nothing is consumed until a
                // purchase has completed in this activity; after that, each finished page load
                // consumes the same token again.
                if (receiptDto != null) {
                    if (receiptDto.getToken() != null) {
                        SnwPayment consume = new SnwPayment(SnwPaymentActivity.this);
                        consume.consumePurchase(receiptDto.getToken(), snwServiceConnection);
                    }
                }
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress indicator stays up from page start until onPageFinished hides it.
            showProgress();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            SnwLogUtils.d("shouldOverrideUrlLoading url = " + url);

            // A callback is dropped, and its load stopped, unless the page that is currently shown
            // passes isTrustedDomain.
            if (isAppCallback(url) && !isCurrentPageTrusted(view)) {
                SnwLogUtils.d("callback ignored. current url = " + view.getUrl());
                return true;
            }

            // A cancel parameter with any value, even an empty one, closes the activity. Otherwise
            // the type comes from the intent, defaulting to coin, and purchase receives a null
            // payload so that a coin payload is generated.
            if (url.startsWith(APP_COIN_SELECT_CALLBACK)) {

                Uri uri = Uri.parse(url);
                String cancel = uri.getQueryParameter(KEY_CANCEL);

                if (cancel != null) {
                    finishWebView();
                    return true;
                } else {

                    Intent intent = getIntent();
                    paymentType = intent.getIntExtra(INTENT_KEY_PAYMENT_TYPE, INTENT_VALUE_PAYMENT_TYPE_COIN);
                    isRecovery = false;

                    String productId = uri.getQueryParameter(KEY_ITEM_ID);

                    purchase(productId, null);

                    return true;
                }
            } else if (url.startsWith(APP_COIN_COMPLETE_CALLBACK)) {

                // The coin complete page reports success after the receipt token is consumed. This
                // uses receiptDto from finishPurchase.
                SnwPayment consume = new SnwPayment(SnwPaymentActivity.this);
                consume.consumePurchase(receiptDto.getToken(), snwServiceConnection);

                SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_PURCHASE_SUCCESSFUL);

                isNotified = true;
                finishWebView();
                return true;

            } else if (url.startsWith(APP_ITEM_CONFIRM_CALLBACK)) {

                // A cancel parameter closes the activity. Otherwise the transaction id from the
                // intent is stored in SnwCore, where finishPurchaseItem reads it back.
                Uri uri = Uri.parse(url);
                String cancel = uri.getQueryParameter(KEY_CANCEL);

                if (cancel != null) {
                    finishWebView();
                    return true;
                } else {
                    Intent intent = getIntent();
                    paymentType = intent.getIntExtra(INTENT_KEY_PAYMENT_TYPE, -1);
                    String transactionId = intent.getStringExtra(INTENT_KEY_TRANSACTION_ID);
                    SnwCore.getInstance().setTransactionId(transactionId);
                    isRecovery = false;

                    // Items bought with coin need no billing flow, so the transaction is closed at
                    // once and the activity closes.
                    if (paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN) {

                        finishPurchaseItem();

                        isNotified = true;
                        finishWebView();

                        return true;
                    }

                    // A billed item is bought with the transaction id as its payload, so that id
                    // comes back as developerPayload for the receipt check. Any other type only
                    // has the callback swallowed.
                    if (paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING) {
                        Intent startIntent = getIntent();
                        String productId = startIntent.getStringExtra(INTENT_KEY_PRODUCT_ID);

                        purchase(productId, transactionId);
                    }
                }

                return true;
            } else if (url.startsWith(APP_ITEM_COMPLETE_CALLBACK)) {

                // The item complete page reports success and closes the activity.
                SnwNotificationCenter.getInstance().postNotification(SnwNotificationCenter.EVENT_PURCHASE_ITEM_SUCCESSFUL);

                isNotified = true;
                finishWebView();
                return true;

            } else {
                // Any URL that is not an app callback is handled by the base client.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        /**
         * True for each of the four callback prefixes, so shouldOverrideUrlLoading can check where
         * the request comes from before acting on it.
         */
        private boolean isAppCallback(String url) {
            return url.startsWith(APP_COIN_SELECT_CALLBACK)
                    || url.startsWith(APP_COIN_COMPLETE_CALLBACK)
                    || url.startsWith(APP_ITEM_CONFIRM_CALLBACK)
                    || url.startsWith(APP_ITEM_COMPLETE_CALLBACK);
        }

        /**
         * A null current URL, for example before any page has loaded, counts as failing
         * isTrustedDomain.
         */
        private boolean isCurrentPageTrusted(WebView view) {
            String currentUrl = view.getUrl();
            return currentUrl != null && isTrustedDomain(currentUrl);
        }

        protected SnwPaymentViewClient() { }

    }

}
