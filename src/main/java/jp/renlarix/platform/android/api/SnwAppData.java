/*
 * Reads, saves and deletes the current user's app data through the /v1/appdata/@me/@self endpoint.
 * Each public method checks its argument first and then network availability. Either failure is
 * reported to the listener with STATUS_CODE_NOVALUE and the method returns. Only after both checks
 * pass does it build the parameter map and start the request through SnwApiBase. All three methods
 * use category code "07" and function code "00", and their error objects also start with "07".
 */
package jp.renlarix.platform.android.api;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.common.SnwHelpers;

/**
 * ユーザーデータを管理するクラスです。<br />
 * <br />
 * ユーザーデータを参照・保存・削除する機能を提供します。<br />
 */
public class SnwAppData extends SnwApiBase {
    // Constants for Web API
    private static final String WAPI_APP_DATA       = "/v1/appdata/@me/@self";

    // Keys for Web API
    private static final String KEY_FIELDS          = "fields";

	//
	// APIs
    //
	/**
	 * ユーザの設定情報を取得する。<br />
	 * <br />
	 * <b>【前提条件】</b> <br />
	 * ・ネットワークが利用可能かを確認します。 <br />
	 * <br />
	 *  APIからレスポンスされたユーザの設定情報をresultMapに格納して返します。<br />
	 * <br />
	 *
	 * @param fields
	 *            取得する項目のキー(String)をリストにして指定。<br />
	 *
	 * @param listener
	 *            API実行後のコールバック処理を実装したリスナー<br />
	 *            <ul>
	 *            <li>Map<String, String> resultMap：正常終了時に、ユーザの設定情報を格納して返します。</li>
	 *            <li>SnwError snwError：エラー発生時に、エラー情報を格納して返します。</li>
	 *            </ul>
	 *
	 */
    public void getData(
    		final List<String> fields,
            final SnwOnRequestResultListener<Map<String, String>> listener) {

    	// The argument check comes before the network check, so a null or empty list is reported
    	// with code 099 even when the device is offline.
    	if (fields == null || fields.isEmpty()) {
    		listener.onError(new SnwError("07",
                    "99",
                    "099",
                    "fields is required."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
    	}
    	
		// A missing network is reported with code 900, and no request is started.
		if (!SnwHelpers.isNetworkAvailable()) {
	        listener.onError(new SnwError("07",
                    "99",
                    "900",
                    "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
			return;
		}

        // fields is sent as one string produced by SnwHelpers.list2String, not as a list.
        Map<String, Object> params = new HashMap<String, Object>();
        /* パラメータ:fields */
        params.put(KEY_FIELDS, SnwHelpers.list2String(fields));
        
		String requestUrl = getWebApiBaseUrl() + WAPI_APP_DATA;
        // responseKey is null, so parseBodyItem gets no sub-key. This overload posts task creation
        // to the UI thread handler.
        startRequestResponseItem(SnwRequestDownloader.HttpMethod.GET, requestUrl, params, null,
                "07",
                "00",
                listener);
	}

    /**
     * ユーザのアプリ設定情報を保存する。<br />
     *
     * <br />
     * ・ユーザのアプリ設定情報を保存をします<br />
     * ・ネットワークが利用可能かを確認します。 <br />
     * <br />
     *
     * @param keyValues
     *            項目のkey、valueを格納したMap。<br />
     *
     *
     * @param listener
     *            API実行後のコールバック処理を実装したリスナー<br />
     *
     *            <ul>
     *            <li>正常終了時に、nullを返します。</li>
     *            <li>SnwError error：エラー発生時に、エラー情報を格納して返します。</li>
     *            </ul>
     *            <br />
     *
     */
    public void putData(
            final Map<String, String> keyValues,
            final SnwOnRequestResultListener<Void> listener) {

        // An empty map is rejected just like null, so a save always carries at least one key.
        if (keyValues == null || keyValues.isEmpty()) {
            listener.onError(new SnwError("07",
                    "99",
                    "099",
                    "keyValues is required."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }
        
        if (!SnwHelpers.isNetworkAvailable()) {
            listener.onError(new SnwError("07",
                    "99",
                    "900",
                    "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        // The HashMap copy constructor builds a separate map with the values widened to Object, so
        // later changes to the caller's map do not alter the parameters.
        final Map<String, Object> params = new HashMap<String, Object>(keyValues);

        String requestUrl = getWebApiBaseUrl() + WAPI_APP_DATA;
        // Sent as POST_JSON with HTTP 201 Created as the accepted status; on success the listener
        // receives null.
        startRequestResponseVoid(SnwRequestDownloader.HttpMethod.POST_JSON,
                HttpURLConnection.HTTP_CREATED, requestUrl, params,
                "07",
                "00",
                listener);
    }

    /**
     * ユーザのアプリ設定情報を削除する。<br />
     * <br />
     * ・自分のユーザ設定情報の指定した項目を削除する。<br />
     * ・ネットワークが利用可能かを確認します。 <br />
     * <br />
     *
     * @param fields
     *            削除する項目のキー(String)をリストにして指定。<br />
     *
     * @param listener
     *            API実行後のコールバック処理を実装したリスナー<br />
     *            <ul>
     *            <li>正常終了時に、nullを返します。</li>
     *            <li>エラー発生時に、エラー情報を格納して返します。</li>
     *            </ul>
     *
     */
    public void deleteData(
            final List<String> fields,
            final SnwOnRequestResultListener<Void> listener) {

        if (fields == null || fields.isEmpty()) {
            listener.onError(new SnwError("07",
                    "99",
                    "099",
                    "fields is required."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }
        
        if (!SnwHelpers.isNetworkAvailable()) {
            listener.onError(new SnwError("07",
                    "99",
                    "900",
                    "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }

        // As in getData, the list of field keys is sent as one string.
        Map<String, Object> params = new HashMap<String, Object>();
        /* パラメータ:fields */
        params.put(KEY_FIELDS, SnwHelpers.list2String(fields));
        
        String requestUrl = getWebApiBaseUrl() + WAPI_APP_DATA;
        // Uses the raw-String variant and adapts the result here: the body is discarded and null
        // is forwarded, so the Void listener behaves like the one in putData.
        startRequestResponse(SnwRequestDownloader.HttpMethod.DELETE,
                HttpURLConnection.HTTP_CREATED, requestUrl, params, null,
                "07",
                "00",
                new SnwOnRequestResultListener<String>() {
                    @Override public void onResponse(int statusCode, String response) {
                        listener.onResponse(statusCode, null);
                    }
                    @Override public void onError(SnwError error, int statusCode) {
                      listener.onError(error, statusCode);
                    }
                });
    }
}
