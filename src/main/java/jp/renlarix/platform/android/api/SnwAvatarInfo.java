/*
 * Fetches avatar information for a user as a SnwResponseMapAndEntryListDto from
 * /v1/avatarinfo/{guid}/@self. Paging by count and startIndex is optional, and requests use
 * category code "10".
 */
package jp.renlarix.platform.android.api;

import java.util.HashMap;
import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.api.dto.SnwResponseMapAndEntryListDto;
import jp.renlarix.platform.android.common.SnwHelpers;

/**
 * アバター情報を管理するクラスです
 * <br />
 */
public class SnwAvatarInfo extends SnwApiBase {

    // Constants for Web API
    private static final String WAPI_GET_AVATAR_INFO  = "/v1/avatarinfo/%s/@self";


    //
	// APIs
    //
	/**
     * アバター情報を取得します。<br />
     * <br />
     * <br />
     * <b>【前提条件】</b> <br />
     * ・ネットワークが利用可能かを確認します。 <br />
     * <br />
     *
     * @param guid 取得してくるユーザーID。未指定の場合は自分。
     * @param count 1回あたりの取得データ数
     * @param startIndex 取得開始位置
     *
     * @param listener
     *            API実行後のコールバック処理を実装したリスナー<br />
     *            <ul>
     *            <li>{@link SnwResponseMapAndEntryListDto} resultDto：正常終了時に、アバター情報を格納して返します。</li>
     *            <li>SnwError snwError：エラー発生時に、エラー情報を格納して返します。</li>
     *            </ul>
     *
     */
    public void getAvatarInfo(
    		String guid,
            final Integer count,
            final Integer startIndex,
            final SnwOnRequestResultListener<SnwResponseMapAndEntryListDto> listener) {
    	
        // Here the network check comes first, since no argument can fail: guid has a default and
        // both paging values are optional.
        if (!SnwHelpers.isNetworkAvailable()) {
	        listener.onError(new SnwError("10",
                    "99",
                    "900",
                    "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
			return;
		}

    	// Default: Myself
    	if (guid == null || guid.isEmpty()) {
    		guid = VALUE_PF_ID_MYSELF;
    	}

    	Map<String, Object> params = new HashMap<String, Object>();
    	
    	// Null paging values are left out of the map rather than sent. For example, count 20 with
    	// a null startIndex puts only count, with value 20.
    	if (count != null) {
            params.put(KEY_COUNT, count);
        }
    	if (startIndex != null) {
            params.put(KEY_START_INDEX, startIndex);
        }
        
        // With a null or empty guid, the URL ends in /v1/avatarinfo/@me/@self.
        String requestUrl = String.format(getWebApiBaseUrl() + WAPI_GET_AVATAR_INFO, guid);
        // Entries are read under the "entry" key. No accepted status code is given, so the task's
        // own rule decides success.
        startRequestResponseMapAndEntryList(SnwRequestDownloader.HttpMethod.GET, requestUrl, params, RESPONSE_KEY_ENTRY, 
                "10",
                "00",
                listener);
	}

}
