/*
 * Sends Android purchase data to the receipt-check Web API. The receipt is checked field by field,
 * its product ID, package name and token are put into a nested map, and that map is posted with
 * the app ID, platform "android" and transaction ID. HTTP 201 and 202 both count as success, and
 * the reply goes to the listener as a string map.
 */
package jp.renlarix.platform.android.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.api.dto.SnwReceiptDto;
import jp.renlarix.platform.android.internal.SnwCore;

/**
 * All state is static and read-only; each call builds its own request maps.
 */
public class SnwReceipt extends SnwApiBase {
    //WebApiのuri
    private static final String WAPI_CHECK_RECEIPT = "/v1/checkreceipt/@me/@self";

    //パラメータのキー群
    private static final String KEY_APPLICATION_ID = "appid";
    /**
     * Key of the nested map that holds productId, packageName and token.
     */
    private static final String KEY_RECEIPT_DATA = "receiptData";
    private static final String KEY_TRANSACTION_ID = "transactionId";
    private static final String KEY_PRODUCT_ID = "productId";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_PURCHASE_TOKEN = "token";
    private static final String KEY_PLATFORM = "platform";
    private static final String VALUE_ANDROID = "android";

    //ステータスコードのリスト
    private static final List<Integer> EXPECTED_STATUS_CODES;
    static {
        // Both 201 and 202 are accepted; the list is wrapped unmodifiable so every call shares the
        // same fixed set.
        List<Integer> statusCodes = new ArrayList<Integer>();
        statusCodes.add(Integer.valueOf(201));
        statusCodes.add(Integer.valueOf(202));
        EXPECTED_STATUS_CODES = Collections.unmodifiableList(statusCodes);
    }

    /**
     * レシート検証
     * @param transactionId トランザクションID
     * @param receiptData レシートデータ
     * @param listener レスポンスリスナー
     */
    public void checkReceipt(String transactionId, SnwReceiptDto receiptData,
            SnwOnRequestResultListener<Map<String, String>> listener)
    {
        // Checks run receiptData, productId, packageName, then token, and only the first failure
        // is reported, with the literal status -1 instead of STATUS_CODE_NOVALUE. transactionId is
        // not checked and may be sent as null. No network check is made before the request.
        if (receiptData == null)
        {
            listener.onError(new SnwError(
                    "99", "99", "099", "receiptData is required."), -1);
            return;
        }
        else if (receiptData.getProductId() == null || receiptData.getProductId().isEmpty())
        {
            listener.onError(new SnwError(
                    "99", "99", "099", "receiptData.productId is required."), -1);
            return;
        }
        else if (receiptData.getPackageName() == null || receiptData.getPackageName().isEmpty())
        {
            listener.onError(new SnwError(
                    "99", "99", "099", "receiptData.packageName is required."), -1);
            return;
        }
        else if (receiptData.getToken() == null || receiptData.getToken().isEmpty())
        {
            listener.onError(new SnwError(
                    "99", "99", "099", "receiptData.token is required."), -1);
            return;
        }

        // The purchase fields go under "receiptData" as a nested map instead of at the top level
        // of the body.
        Map<String, Object> receiptDataMap = new HashMap<String, Object>();
        receiptDataMap.put(KEY_PRODUCT_ID, receiptData.getProductId());
        receiptDataMap.put(KEY_PACKAGE_NAME, receiptData.getPackageName());
        receiptDataMap.put(KEY_PURCHASE_TOKEN, receiptData.getToken());

        Map<String, Object> content = new HashMap<String, Object>();
        // The app ID is read from the SnwCore singleton at call time.
        content.put(KEY_APPLICATION_ID, SnwCore.getInstance().getAppId());
        content.put(KEY_RECEIPT_DATA, receiptDataMap);
        content.put(KEY_PLATFORM, VALUE_ANDROID);
        content.put(KEY_TRANSACTION_ID, transactionId);

        String url = getWebApiBaseUrl() + WAPI_CHECK_RECEIPT;
        // This overload takes the list of accepted statuses; "19" and "00" are the error codes
        // passed on for failures.
        startRequestResponseItem(SnwRequestDownloader.HttpMethod.POST_JSON, EXPECTED_STATUS_CODES,
                url, content, null,
                "19", "00",
                listener);
    }
}
