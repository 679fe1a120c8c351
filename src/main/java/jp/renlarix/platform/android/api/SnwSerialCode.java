/*
 * Redeems a serial code through the Web API by checking the input and the network, building a JSON
 * body and handing a POST to the base class's request helper. Problems found before sending go
 * straight to the listener with category "13" and no HTTP status, and no request is made in that
 * case.
 */
package jp.renlarix.platform.android.api;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.common.SnwHelpers;

/**
 * シリアルコード機能クラス.
 * Web-API シリアル処理機能の利用を行う.
 *
 */
public class SnwSerialCode extends SnwApiBase {
    /** 使用シリアルコードAPI */
    private final static String WAPI_USE_SERIAL_CODE = "/v1/serialcode/@me/@self";
    /** Request Body用 キー:シリアル */
    private final static String KEY_SERIAL = "serial";
    /** Request Body用 キー:キャンペーン */
    private final static String KEY_CAMPAIGN = "campaign";

    /**
     * シリアルコードを使用する.
     *
     * @param serial シリアル
     * @param campaign キャンペーン
     * @param listener レスポンス時の結果通知コールバック(null 不可)
     */
    public void useSerialCode(String serial, String campaign, final SnwOnRequestResultListener<String> listener) {

        // validate parameters
        if (serial == null || serial.isEmpty()) {
            // A null or empty serial stops here with function "99" and detail "099", so no body is
            // built.
            listener.onError(new SnwError("13", "99", "099", "serial is required."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        // This check comes after the input check, so a missing serial is reported even when
        // offline. The offline case uses detail "900".
        if (!SnwHelpers.isNetworkAvailable()) {
            listener.onError(new SnwError("13", "99", "900", "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_SERIAL, serial);
        // When campaign is null or empty, its key is left out of the body instead of being sent
        // empty.
        if (campaign != null && !campaign.isEmpty()) {
            params.put(KEY_CAMPAIGN, campaign);
        }

        // Only 201 Created counts as success, and function "00" tags any error from the request
        // itself.
        startRequestResponse(SnwRequestDownloader.HttpMethod.POST_JSON, HttpURLConnection.HTTP_CREATED,
                getWebApiBaseUrl() + WAPI_USE_SERIAL_CODE, params, KEY_CAMPAIGN, "13", "00", listener);
    }
}
// vim:et:sw=4:ts=4
