package jp.renlarix.platform.android.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.api.dto.SnwResponseListDto;
import jp.renlarix.platform.android.common.SnwHelpers;

/**
 * people APIクラス.
 * ユーザ個人情報を提供する
 */
public class SnwPeople extends SnwApiBase {

    /**
     * WebAPIエンドポイント.
     */
    private static final String WAPI_GET_SELF = "/v1/people/%s/@self";

    /**
     * WebAPIエンドポイント.
     */
    private static final String WAPI_GET_FRIEND = "/v1/people/%s/@friends";

    /**
     * クエリパラメータ.
     */
    private static final String KEY_FILTER_BY = "filterBy";

    /**
     * クエリパラメータ filterById用.
     */
    private static final String VALUE_ID = "id";

    /**
     * クエリパラメータ filterByHasApp用.
     */
    private static final String VALUE_HAS_APP = "hasApp";

    /**
     * クエリパラメータ.
     */
    private static final String KEY_FILTER_OP = "filterOp";

    /**
     * クエリパラメータ.
     */
    private static final String VALUE_EQUALS = "equals";

    /**
     * クエリパラメータ.
     */
    private static final String KEY_FILTER_VALUE = "filterValue";

    /**
     * クエリパラメータ.
     */
    private static final String KEY_ORDER = "sortOrder";
    /**
     * クエリパラメータ.
     */
    private static final String KEY_SORT_BY = "sortBy";
    /**
     * クエリパラメータ.
     */
    private static final String KEY_FIELDS = "fields";

    /**
     * ユーザー情報取得処理.
     * ユーザー情報を取得する
     *
     * @param guid ユーザID
     * @param listener レスポンスリスナー
     */
    public void getSelf(String guid, SnwOnRequestResultListener<Map<String, String>> listener) {

        // The offline check comes before guid defaulting, so no URL is built when the network is
        // down.
        if (!SnwHelpers.isNetworkAvailable()) {
            listener.onError(new SnwError("06", "99",
                    "900", "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        if (guid == null || guid.isEmpty()) {
            guid = VALUE_PF_ID_MYSELF;
        }

        // For example, a null guid gives "/v1/people/@me/@self".
        String url = String.format(getWebApiBaseUrl() + WAPI_GET_SELF, guid);

        startRequestResponseItem(
            SnwRequestDownloader.HttpMethod.GET, url, null, null,
            "06", "00",
            listener);
    }
    /**
     * フレンドリスト全取得.
     * フレンドリストを全て取得する
     * @param guid ID
     * @param fields 取得項目
     * @param order ソート順
     * @param sortBy ソート条件
     * @param count レコード件数
     * @param startIndex 取得開始点
     * @param listener レスポンスリスナー
     */
    public void getFriend(
            String guid,
            List<String> fields,
            String order,
            String sortBy,
            Integer count,
            Integer startIndex,
            SnwOnRequestResultListener<SnwResponseListDto> listener) {

        // Passing null for filterBy, filterOp and filterValue means no filter parameter is sent.
        getFriend(guid, fields, null, null, null, order, sortBy, count, startIndex, listener);
    }

    /***
     * フレンドリスト取得(idで絞り込む).
     * フレンドリストを id で絞り込んで取得する
     * @param guid ID
     * @param fields 取得項目
     * @param id 絞り込む対象のID
     * @param listener レスポンスリスナー
     */
    public void getFriendFilterById(
            String guid,
            List<String> fields,
            String id,
            SnwOnRequestResultListener<SnwResponseListDto> listener) {

        // This filters by a single id with "equals" and no sort or paging. A null or empty id
        // drops filterValue but still sends filterBy and filterOp.
        getFriend(guid, fields, VALUE_ID, VALUE_EQUALS, id, null, null, null, null, listener);
    }
    /**
     * フレンドリスト取得(idで絞り込む).
     * フレンドリストを id で絞り込んで取得する
     * @param guid ID
     * @param fields 取得項目
     * @param ids 絞り込む対象のIDリスト
     * @param order ソート順
     * @param sortBy ソート条件
     * @param count レコード件数
     * @param startIndex 取得開始点
     * @param listener レスポンスリスナー
     */
    public void getFriendFilterByIds(
            String guid,
            List<String> fields,
            List<String> ids,
            String order,
            String sortBy,
            Integer count,
            Integer startIndex,
            SnwOnRequestResultListener<SnwResponseListDto> listener) {

            // The ids are joined into one filterValue string by SnwHelpers.list2String.
            getFriend(guid, fields, VALUE_ID, VALUE_EQUALS, SnwHelpers.list2String(ids), order, sortBy, count, startIndex, listener);
        }

    /***
     * フレンドリスト取得(アプリ利用可否で絞り込む).
     * フレンドリストを アプリ利用可否 で絞り込んで取得する
     * @param guid ID
     * @param fields 取得項目
     * @param hasApp アプリ利用可否
     * @param order ソート順
     * @param sortBy ソート条件
     * @param count レコード件数
     * @param startIndex 取得開始点
     * @param listener レスポンスリスナー
     */
    public void getFriendFilterByHasApp(
            String guid,
            List<String> fields,
            boolean hasApp,
            String order,
            String sortBy,
            Integer count,
            Integer startIndex,
            SnwOnRequestResultListener<SnwResponseListDto> listener) {

            // hasApp becomes the string "true" or "false" in filterValue.
            getFriend(guid, fields, VALUE_HAS_APP, VALUE_EQUALS, String.valueOf(hasApp), order, sortBy, count, startIndex, listener);
        }

    /**
     * フレンドリスト取得処理.
     * フレンドリストを取り出す
     *
     * @param guid ID
     * @param fields 取得項目
     * @param filterBy 絞り込み項目
     * @param filterOp 絞り込み方法("equals")
     * @param filterValue 絞り込み対象の値
     * @param order ソート順
     * @param sortBy ソート条件
     * @param count レコード件数
     * @param startIndex 取得開始点
     * @param listener レスポンスリスナー
     */
    public void getFriend(
            String guid,
            List<String> fields,
            String filterBy,
            String filterOp,
            String filterValue,
            String order,
            String sortBy,
            Integer count,
            Integer startIndex,
            SnwOnRequestResultListener<SnwResponseListDto> listener) {

        // Every getFriend variant ends here, so this offline check covers all of them.
        if (!SnwHelpers.isNetworkAvailable()) {
            listener.onError(new SnwError("06", "99",
                    "900", "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        if (guid == null || guid.isEmpty()) {
            guid = VALUE_PF_ID_MYSELF;
        }

        // Each parameter is added only when it is non-null, and for strings and lists also
        // non-empty. Omitted ones are simply absent from the query.
        Map<String, Object> requestParams = new HashMap<String, Object>();
        if (fields != null && !fields.isEmpty()) {
            // fields goes out as one comma list, built by list2String.
            requestParams.put(KEY_FIELDS, SnwHelpers.list2String(fields));
        }
        if (filterBy != null && !filterBy.isEmpty()) {
            requestParams.put(KEY_FILTER_BY, filterBy);
        }
        if (filterOp != null && !filterOp.isEmpty()) {
            requestParams.put(KEY_FILTER_OP, filterOp);
        }
        if (filterValue != null && !filterValue.isEmpty()) {
            requestParams.put(KEY_FILTER_VALUE, filterValue);
        }
        if (order != null && !order.isEmpty()) {
            requestParams.put(KEY_ORDER, order);
        }
        if (sortBy != null && !sortBy.isEmpty()) {
            requestParams.put(KEY_SORT_BY, sortBy);
        }
        if (count != null) {
            requestParams.put(KEY_COUNT, count);
        }
        if (startIndex != null) {
            requestParams.put(KEY_START_INDEX, startIndex);
        }

        String url = String.format(getWebApiBaseUrl() + WAPI_GET_FRIEND, guid);

        // The list items are read from the "entry" field of the response.
        startRequestResponseList(
            SnwRequestDownloader.HttpMethod.GET, url, requestParams,
            RESPONSE_KEY_ENTRY, "06", "00",
            listener);
    }
}
