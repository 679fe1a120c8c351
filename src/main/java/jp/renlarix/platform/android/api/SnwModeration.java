/*
 * Asks the server whether a text contains NG words, posting the check type and the text as JSON
 * for the logged-in user. Arguments are checked in order (type, text, network), and the first
 * failure goes straight to the listener with STATUS_CODE_NOVALUE. The response is handed back as a
 * string map.
 */
package jp.renlarix.platform.android.api;

import java.util.HashMap;
import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.common.SnwHelpers;

/**
 * NGワードチェック.
 */
public class SnwModeration extends SnwApiBase {

    /**
     * WebAPIエンドポイント.
     */
    private static final String WAPI_IS_MODERATE = "/v1/moderation/@me/@self";

    /**
     * キー：チェック種別.
     */
    private static final String KEY_TYPE = "type";
    /**
    * 0 : エラー時に NG ワードを検知
    */
    public static final String SNW_MODERATE_TYPE_ONLY_VALID = "0";
    /**
    * 1 : マスク処理してポストする
    */
    public static final String SNW_MODERATE_TYPE_WITH_MASKED_TEXT = "1";
    /**
     * キー：チェック文字列.
     */
    private static final String KEY_TEXT = "text";

    /**
     * NGワードチェック判定処理.
     * 指定した文字列が NG ワードに該当するかを判定する
     *
     * @param type チェック種別 SnwModeration.SNW_MODERATE_TYPE_*
     * @param text チェック文字列.
     * @param listener リクエスト終了コールバック関数
     */
    public void isModerate(
            String type,
            String text,
            SnwOnRequestResultListener<Map<String, String>> listener) {

        // A missing type is reported before text is looked at, so a call missing both gets only
        // the type error.
        if (type == null || type.isEmpty()) {
            listener.onError(new SnwError("11", "99",
                    "099", "type is required."),
                    SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        if (text == null || text.isEmpty()) {
            listener.onError(new SnwError("11", "99",
                    "099", "text is required."),
                    SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        // The network is checked last, so argument errors are reported even while offline.
        if (!SnwHelpers.isNetworkAvailable()) {
            listener.onError(new SnwError("11", "99",
                 "900", "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        Map<String, Object> content = new HashMap<String, Object>();
        // The type is sent as given; values other than SNW_MODERATE_TYPE_ONLY_VALID or
        // SNW_MODERATE_TYPE_WITH_MASKED_TEXT are not rejected here.
        content.put(KEY_TYPE, type);
        content.put(KEY_TEXT, text);

        // This overload takes no expected status code, unlike the contribution and invite-check
        // calls, so the accepted status is left to SnwApiBase.
        startRequestResponseItem(SnwRequestDownloader.HttpMethod.POST_JSON,
                getWebApiBaseUrl() + WAPI_IS_MODERATE, content, null,
                "11", "00",
                listener);
    }

}
