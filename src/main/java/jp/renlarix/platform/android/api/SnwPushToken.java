/*
 * Registers a push token for the logged-in user, posting the app ID from SnwCore, the token and
 * the fixed platform "android" as JSON. Success means HTTP 201, and the listener gets no result
 * value.
 */
package jp.renlarix.platform.android.api;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.internal.SnwCore;

public class SnwPushToken extends SnwApiBase {
    private static final String WAPI_PUT_PUSH_TOKEN = "/v1/storepushtoken/@me/@self";

    private static final String KEY_APPLICATION_ID = "appid";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_PUSH_TOKEN = "pushToken";
    private static final String PLATFORM_VALUE = "android";

    /**
     * Push Token登録
     * @param pushToken プッシュトークン
     * @param listener レスポンスリスナー
     */
    public void putPushToken(String pushToken,
            final SnwOnRequestResultListener<Void> listener)
    {
        // The app ID comes from the SnwCore singleton, so it reflects the app ID SnwCore holds at
        // call time.
        SnwCore core = SnwCore.getInstance();

        final Map<String, Object> content = new HashMap<String, Object>();
        content.put(KEY_APPLICATION_ID, core.getAppId());
        // The token is not checked, so a null or empty token is sent as it is.
        content.put(KEY_PUSH_TOKEN, pushToken);
        content.put(KEY_PLATFORM, PLATFORM_VALUE);
        // The error codes are passed as "00" then "06"; the other API classes use a feature code
        // first and "00" second.
        startRequestResponseVoid(SnwRequestDownloader.HttpMethod.POST_JSON, HttpURLConnection.HTTP_CREATED,
                getWebApiBaseUrl() + WAPI_PUT_PUSH_TOKEN, content,
                "00", "06",
                listener);
    }
}
