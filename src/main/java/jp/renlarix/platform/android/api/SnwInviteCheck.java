/*
 * Sends a friend invite code to the server for the logged-in user. The code is checked, then the
 * network, and then a JSON body holding only the code is posted, with HTTP 201 as the expected
 * status.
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
 * フレンド招待機能関連.
 */
public class SnwInviteCheck extends SnwApiBase {

    /**
     * WebAPIエンドポイント.
     */
    private static final String WAPI_INVITE_CHECK = "/v1/invitecheck/@me/@self";
    /**
     * キー：招待コード.
     */
    private static final String KEY_CODE = "code";

    /**
     * フレンド招待チェック処理.
     * フレンド招待コードをサーバに送信する。
     *
     * @param code 招待コード
     * @param listener リクエスト終了コールバック関数
     */
    public void inviteCheck(String code,
            SnwOnRequestResultListener<Map<String, String>> listener) {

        // The code is checked before the network, so a missing code is reported as "099" even when
        // offline.
        if (code == null || code.isEmpty()) {
            listener.onError(new SnwError("14", "99",
                    "099", "code is required."),
                    SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        if (!SnwHelpers.isNetworkAvailable()) {
            listener.onError(new SnwError("14", "99",
                 "900", "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        Map<String, Object> content = new HashMap<String, Object>();
        content.put(KEY_CODE, code);

        // The path is fixed to "@me", so the code always applies to the logged-in user; "14" and
        // "00" are the error codes passed on for failures.
        startRequestResponseItem(SnwRequestDownloader.HttpMethod.POST_JSON, HttpURLConnection.HTTP_CREATED,
                getWebApiBaseUrl() + WAPI_INVITE_CHECK, content, null,
                "14", "00",
                listener);
    }

}
