/*
 * Requests the list of users that a given user ignores (blocks), with optional paging. It checks
 * the network, defaults the user ID, builds a query map with only the paging values that were
 * given, and hands the GET request to SnwApiBase, which reads the list under RESPONSE_KEY_ENTRY.
 */
package jp.renlarix.platform.android.api;

import java.util.HashMap;
import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.api.dto.SnwResponseListDto;
import jp.renlarix.platform.android.common.SnwHelpers;

/**
 * Holds no state; every call builds its own query and URL.
 */
public class SnwIgnoreList extends SnwApiBase {
    /**
     * WebAPIエンドポイント.
     */
    private static final String WAPI_GET_IGNORE_LIST = "/v1/ignorelist/%s/@all";

    /**
     * 指定したユーザが、無視（ブロック）しているユーザの一覧を取得する。<br />
     *
     * @param guid ID
     * @param count このWeb APIの呼び出し中に含める対象のGUIDの数。
     * @param startIndex 対象配列の開始インデックス番号
     * @param listener リクエスト終了コールバック関数
     */
    public void getIgnoreList(String guid, Integer count,
            Integer startIndex, SnwOnRequestResultListener<SnwResponseListDto> listener) {

        // The network check comes first, so a missing guid is never examined while offline.
        if (!SnwHelpers.isNetworkAvailable()) {
            listener.onError(new SnwError("08", "99",
                 "900", "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        if (guid == null || guid.isEmpty()) {
            guid = VALUE_PF_ID_MYSELF;
        }

        Map<String, Object> query = new HashMap<String, Object>();
        // A null count or startIndex is left out of the query rather than sent as an empty value.
        if (count != null) {
            query.put(KEY_COUNT, count);
        }
        if (startIndex != null) {
            query.put(KEY_START_INDEX, startIndex);
        }

        // With guid "123" the path becomes "/v1/ignorelist/123/@all".
        String url = String.format(getWebApiBaseUrl() + WAPI_GET_IGNORE_LIST, guid);

        startRequestResponseList(SnwRequestDownloader.HttpMethod.GET, url, query,
                RESPONSE_KEY_ENTRY, "08", "00",
                listener);
    }
}
