/*
 * Sends a text request on a background thread and delivers the body to a listener on the UI
 * thread, judging success against a list of expected status codes. doInBackground makes the
 * request, refreshes the access token once on 401 or repeats the request while it times out, and
 * keeps the final status in a field for onPostExecute. Error bodies are parsed as JSON into an
 * SnwError, while empty ones are reported by status alone.
 */
package jp.renlarix.platform.android.api.common;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.renlarix.platform.android.SnwInternalDefine;
import jp.renlarix.platform.android.api.common.SnwRequestDownloader.HttpMethod;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.common.SnwHelpers;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.seq.SnwAuth;

import org.json.JSONObject;

public class SnwAsyncRequestTask extends AsyncTask<String, Void, String> {
    private HttpMethod method;
    private Map<String, Object> params;
    private int statusCode;
    private SnwOnRequestResultListener<String> listener;
    /**
     * These are the success codes. Each constructor either adds to this new list or replaces it
     * with the caller's list, which is then used by reference.
     */
    private List<Integer> expectedStatusCodes = new ArrayList<Integer>();
    private String category = null;
    private String function = null;

    public SnwAsyncRequestTask(final HttpMethod method, int expectedStatusCode,
            Map<String, Object> params, String category, String function,
            final SnwOnRequestResultListener<String> listener) {
        this.listener = listener;
        this.method = method;
        this.expectedStatusCodes.add(Integer.valueOf(expectedStatusCode));
        this.params = params;
        this.category = category;
        this.function = function;
    }

    public SnwAsyncRequestTask(final HttpMethod method, List<Integer> expectedStatusCodes,
            Map<String, Object> params, String category, String function,
            final SnwOnRequestResultListener<String> listener) {
        this.listener = listener;
        this.method = method;
        this.expectedStatusCodes = expectedStatusCodes;
        this.params = params;
        this.category = category;
        this.function = function;
    }

    public SnwAsyncRequestTask(final HttpMethod method,
            Map<String, Object> params, String category, String function,
            final SnwOnRequestResultListener<String> listener) {
        this.listener = listener;
        this.method = method;
        // When no code is given, only 200 counts as success.
        this.expectedStatusCodes.add(Integer.valueOf(HttpURLConnection.HTTP_OK));
        this.params = params;
        this.category = category;
        this.function = function;
    }

    @Override
    protected String doInBackground(String... url) {
        SnwRequestDownloader downloader = new SnwRequestDownloader();

        // The body is returned even for an error status, so that onPostExecute can read the
        // server's error JSON.
        String result = downloader.requestString(url[0], method, params, false);
        statusCode = downloader.getStatusCode();
        // This is a single refresh and retry. If the refresh yields no token, the first 401 result
        // is kept.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            SnwLogUtils.d("AccessTokenError", "AccessTokenError! Try Again!");
            SnwAuth auth = new SnwAuth(null);
            String accessToken = auth.getAccessToken(true);
            if (accessToken != null) {
                downloader = new SnwRequestDownloader();
                result = downloader.requestString(url[0], method, params, false);
                statusCode = downloader.getStatusCode();
            }
        } else if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
        	// Each try uses a fresh downloader. The loop ends at the first status other than 408,
        	// so a 408 remains only when every try timed out.
        	for (int i = 0; i < SnwInternalDefine.MAX_RETRY_COUNT; i++) {
                downloader = new SnwRequestDownloader();
                result = downloader.requestString(url[0], method, params, false);
                statusCode = downloader.getStatusCode();

                SnwLogUtils.d("TimeOut... count → " + i);
                if (statusCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                	break;
                }
        	}
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // For example, a task created with 201 that gets 200 goes to onError even though the
        // request worked.
        if (expectedStatusCodes.contains(Integer.valueOf(statusCode))) {
            // 正常系
            listener.onResponse(statusCode, result);
        } else {
            // A null body, as after an I/O failure with status 0, or an empty body yields an error
            // whose code is the status and whose message is the body itself.
            if (result == null || result.isEmpty()) {
                listener.onError(new SnwError(category, function, Integer.valueOf(statusCode), result), statusCode);
            } else {
                // 異常系
                JSONObject json = SnwResponseParser.parseBodyJson(result);
                // The helper builds the error from the parsed JSON together with this task's
                // category and function.
                SnwError error = SnwHelpers.json2SnwError(category, function, json);
                listener.onError(error, statusCode);
            }
        }
    }
}
// vim:et:sw=4:ts=4
