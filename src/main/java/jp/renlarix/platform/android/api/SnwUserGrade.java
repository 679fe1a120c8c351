/*
 * Changes the user's grade through the Web API with a JSON POST whose body holds only the grade.
 * Input and network problems are reported to the listener before any request, with category "15"
 * and no HTTP status. Otherwise the base class sends the request, treats 201 or 202 as success and
 * passes no response data.
 */
package jp.renlarix.platform.android.api;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.common.SnwHelpers;

/**
 * ユーザグレード機能クラス.
 * Web-API ユーザグレード機能の利用を行う.
 *
 */
public class SnwUserGrade extends SnwApiBase {

    /** ユーザグレード：1.5 */
    public final static String GRADE_1_5 = "1.5";

    /** ユーザグレード更新API(POST) */
    private final static String WAPI_UPDATE_USER_GRADE = "/v1/usergrade/@me/@self";

    /** キー:ユーザグレード */
    private final static String KEY_GRADE = "grade";

    /** 成功ステータスコード */
    private final static List<Integer> EXPECTED_STATUS_CODES;

    static {
        // Both 201 Created and 202 Accepted count as success. The list is wrapped read-only
        // because this one static instance is shared by every call.
        List<Integer> tmp = new ArrayList<Integer>();
        tmp.add(HttpURLConnection.HTTP_CREATED);
        tmp.add(HttpURLConnection.HTTP_ACCEPTED);
        EXPECTED_STATUS_CODES = Collections.unmodifiableList(tmp);
    }

    /**
     * ユーザグレードを変更する.
     * @param grade ユーザグレード
     * @param listener レスポンス時の結果通知コールバック(null 不可)
     */
    @SuppressWarnings("boxing")
    public void updateUserGrade(String grade, final SnwOnRequestResultListener<Void> listener) {

        // validate parameters
        if (grade == null || grade.isEmpty()) {
            // A null or empty grade fails with detail "099". Any other text, not only GRADE_1_5,
            // is sent as it stands.
            listener.onError(new SnwError("15", "99", "099", "Grade is required."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        // No request is made while offline, and detail "900" marks that case.
        if (!SnwHelpers.isNetworkAvailable()) {
            listener.onError(new SnwError("15", "99", "900", "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_GRADE, grade);

        startRequestResponseVoid(SnwRequestDownloader.HttpMethod.POST_JSON, EXPECTED_STATUS_CODES,
                getWebApiBaseUrl() + WAPI_UPDATE_USER_GRADE, params, "15", "00", listener);
    }

}
// vim:et:sw=4:ts=4
