/*
 * Registers the nickname and/or sex of the logged-in user. At least one of the two is required;
 * only the fields that were given go into the JSON body, which is posted with HTTP 201 or 202
 * accepted as success. The listener gets no result value on success.
 */
package jp.renlarix.platform.android.api;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.common.SnwHelpers;

/**
 * ニックネーム・性別登録機能関連.
 */
public class SnwRegist extends SnwApiBase {

    /**
     * WebAPIエンドポイント.
     */
    private static final String WAPI_PUT_USER = "/v1/regist/@me/@self";

    /**
     * キー：ニックネーム.
     */
    private static final String KEY_NICKNAME = "nickname";

    /**
     * キー：性別.
     */
    private static final String KEY_SEX = "sex";

    /**
     * ユーザ性別を設定する：男.
     */
    public static final String SNW_USER_SEX_MALE = "1";

    /**
     * ユーザ性別を設定する：女.
     */
    public static final String SNW_USER_SEX_FEMALE = "2";

    /**
     * ユーザ情報登録処理.
     * ログインユーザのニックネーム・性別を登録する
     *
     * @param nickname ニックネーム
     * @param sex 性別
     * @param listener レスポンスリスナー
     */
    public void putUser(String nickname, String sex,
            SnwOnRequestResultListener<Void> listener) {

        // Null and empty are treated alike, so an empty string counts as missing.
        boolean nicknameNull = nickname == null || nickname.isEmpty();
        boolean sexNull = sex == null || sex.isEmpty();
        // The request fails only when both are missing; either one alone is enough.
        if (nicknameNull && sexNull) {
            listener.onError(new SnwError("05", "99",
                    "099", "sex or nickname is required."),
                    SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        // The network is checked after the arguments, so a call missing both fields is reported as
        // "099" even when offline.
        if (!SnwHelpers.isNetworkAvailable()) {
            listener.onError(new SnwError("05", "99",
                 "900", "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        // A field that was left out is not put into the body at all, so for example nickname
        // "neko" with no sex sends only {"nickname":"neko"}.
        Map<String, Object> content = new HashMap<String, Object>();
        if (!nicknameNull) {
            content.put(KEY_NICKNAME, nickname);
        }
        if (!sexNull) {
            // The sex value is sent as given; it is not compared with SNW_USER_SEX_MALE or
            // SNW_USER_SEX_FEMALE.
            content.put(KEY_SEX, sex);
        }

        // A new list of accepted statuses, 201 Created and 202 Accepted, is built on each call.
        List<Integer> expectedStatusCode = new ArrayList<Integer>();
        expectedStatusCode.add(Integer.valueOf(HttpURLConnection.HTTP_CREATED));
        expectedStatusCode.add(Integer.valueOf(HttpURLConnection.HTTP_ACCEPTED));
        startRequestResponseVoid(SnwRequestDownloader.HttpMethod.POST_JSON, expectedStatusCode,
                getWebApiBaseUrl() + WAPI_PUT_USER, content,
                "05", "00",
                listener);
    }
}
