/*
 * Posts a text to a social service, chosen by kind, through the contribution Web API for a given
 * user. The method checks its arguments in order, puts kind, type and text into a JSON body, fills
 * the user ID into the endpoint path, and passes the request to SnwApiBase with 201 as the
 * expected status. Argument errors go straight to the listener on the calling thread.
 */
package jp.renlarix.platform.android.api;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;

/**
 * ツイート及びフェイスブック.
 */
public class SnwContribution extends SnwApiBase {

    /**
     * キー：ソーシャル種別. kind
     */
    private static final String KEY_KIND = "kind";
    /**
     * ソーシャル種別：フェイスブック.
     */
    public static final String SNW_CONTRIBUTION_KIND_FACEBOOK = "0";
    /**
     * ソーシャル種別：ツイッター.
     */
    public static final String SNW_CONTRIBUTION_KIND_TWITTER = "1";
    /**
     * キー：チェック種別. type
     */
    private static final String KEY_TYPE = "type";
    /**
     * チェック種別. エラー時にNGワード検知.
     */
    public static final String SNW_CONTRIBUTION_TYPE_ERROR_NGWORD = "0";
    /**
     * チェック種別. マスク処理してポストする.
     */
    public static final String SNW_CONTRIBUTION_TYPE_MASK_NGWORD = "1";
    /**
     * キー：ポスト内容. text
     */
    private static final String KEY_TEXT = "text";

    /**
     * WebAPIエンドポイント.
     */
    private static final String WAPI_CONTRIBUTION = "/v1/contribution/%s/@self";
    /**
     * ツイート処理.
     * ツイート及びフェイスブックポストを行う。(POST:contribution)<br />
     *
     * @param guid 対象ユーザーID
     * @param kind ソーシャル種別
     * @param type チェック種別
     * @param text ポスト内容
     * @param listener リクエスト終了コールバック関数
     */
    public void contribution(
            String guid,
            String kind,
            String type,
            String text,
            SnwOnRequestResultListener<Map<String, String>> listener) {

        // A null or empty guid falls back to VALUE_PF_ID_MYSELF instead of being rejected.
        if (guid == null || guid.isEmpty()) {
            guid = VALUE_PF_ID_MYSELF;
        }
        // Checks run kind, then type, then text, and only the first missing one is reported, with
        // STATUS_CODE_NOVALUE because no request was made.
        if (kind == null || kind.isEmpty()) {
            listener.onError(new SnwError("16", "99",
                    "099", "kind is required."),
                    SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }
        if (type == null || type.isEmpty()) {
            listener.onError(new SnwError("16", "99",
                    "099", "type is required."),
                    SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }
        if (text == null || text.isEmpty()) {
            listener.onError(new SnwError("16", "99",
                    "099", "text is required."),
                    SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }


        Map<String, Object> content = new HashMap<String, Object>();
        // Kind and type are sent as given; they are not compared with the SNW_CONTRIBUTION_*
        // constants.
        content.put(KEY_KIND, kind);
        content.put(KEY_TYPE, type);
        content.put(KEY_TEXT, text);

        // The guid replaces %s, so "123" gives the base URL followed by
        // "/v1/contribution/123/@self".
        String url = String.format(getWebApiBaseUrl() + WAPI_CONTRIBUTION, guid);

        // Only HTTP 201 Created counts as success; "16" and "00" are the error codes handed to the
        // base class for failures.
        startRequestResponseItem(SnwRequestDownloader.HttpMethod.POST_JSON, HttpURLConnection.HTTP_CREATED,
                url, content, null,
                "16", "00",
                listener);
    }
}
