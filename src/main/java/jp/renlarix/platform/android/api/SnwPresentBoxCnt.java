/*
 * Gets the number of unclaimed presents for the logged-in user. After a network check it issues a
 * GET that returns the raw body, parses that body into a string map, reads "cnt", and passes it to
 * the caller's listener as an Integer. Errors from the request are passed on unchanged.
 */
package jp.renlarix.platform.android.api;

import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.SnwResponseParser;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.common.SnwHelpers;

public class SnwPresentBoxCnt extends SnwApiBase {
    private static final String WAPI_GET_BOX_CNT = "/v1/presentboxcnt/@me/@self";

    /**
     * プレゼントの未受取件数を取得する
     * @param listener レスポンスリスナー
     */
    public void getPresentBoxCnt(final SnwOnRequestResultListener<Integer> listener)
    {
        if (!SnwHelpers.isNetworkAvailable()) {
            listener.onError(new SnwError("12", "99",
                    "900", "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }
        // The raw-string request is used so this adapter listener can turn the body into a count
        // before the caller sees it.
        startRequestResponse(SnwRequestDownloader.HttpMethod.GET, getWebApiBaseUrl() + WAPI_GET_BOX_CNT, null, null,
                "12", "00",
                new SnwOnRequestResultListener<String>() {

                    @Override
                    public void onResponse(int statusCode, String result) {

                        // No key path is given (null), so the body is parsed as a single item.
                        Map<String, String> response = SnwResponseParser.parseBodyItem(result, null);
                        String cnt = response.get("cnt");
                        // A successful HTTP reply with no "cnt" key still becomes an error, code
                        // "999", with STATUS_CODE_NOVALUE.
                        if (cnt == null) {
                            listener.onError(new SnwError("12", "00",
                                    "999", "response「cnt」 is null."),
                                    SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
                        } else {
                            // For example, "cnt":"3" gives 3; a value that is not a number makes
                            // Integer.valueOf throw NumberFormatException inside this callback.
                            listener.onResponse(statusCode, Integer.valueOf(cnt));
                        }
                    }

                    @Override
                    public void onError(SnwError error, int status) {
                        // Request failures reach the caller with the base class's error and status
                        // as they are.
                        listener.onError(error, status);
                    }
                });
    }

}
