/*
 * Downloads an image on a background thread and reports it to a listener on the UI thread. On a
 * 401 it refreshes the token once, and on a timeout it tries again. doInBackground makes the
 * request and any retries and stores the final status in a field, and onPostExecute reads that
 * field to choose between onResponse and onError.
 */
package jp.renlarix.platform.android.api.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.util.Map;

import jp.renlarix.platform.android.SnwInternalDefine;
import jp.renlarix.platform.android.api.common.SnwRequestDownloader.HttpMethod;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.seq.SnwAuth;

public class SnwAsyncImageRequestTask extends AsyncTask<String, Void, Bitmap> {
    private HttpMethod method;
    private Map<String, Object> params;
    private int statusCode;
    private SnwOnRequestResultListener<Bitmap> listener;
    private String category = null;
    private String function = null;

    public SnwAsyncImageRequestTask(final HttpMethod method, Map<String, Object> params,
            String category, String function, final SnwOnRequestResultListener<Bitmap> listener) {
        this.listener = listener;
        this.method = method;
        this.params = params;
        this.category = category;
        this.function = function;
    }

    @Override
    protected Bitmap doInBackground(String... url) {
        SnwRequestDownloader downloader = new SnwRequestDownloader();

        // Only the first URL given to execute is used, and the downloader yields a bitmap only for
        // a 200 response.
        Bitmap result = downloader.requestBitmap(url[0], method, params, false);
        statusCode = downloader.getStatusCode();
        // On 401 the token is refreshed once, and the request is repeated once if a token came
        // back. A second 401, or a timeout on that retry, is reported as it is.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            SnwLogUtils.d("AccessTokenError", "AccessTokenError! Try Again!");
            SnwAuth auth = new SnwAuth(null);
            String token = auth.getAccessToken(true);
            if (token != null) {
                downloader = new SnwRequestDownloader();
                result = downloader.requestBitmap(url[0], method, params, false);
                statusCode = downloader.getStatusCode();
            }
        } else if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
        	for (int i = 0; i < SnwInternalDefine.MAX_RETRY_COUNT; i++) {
                downloader = new SnwRequestDownloader();
                result = downloader.requestBitmap(url[0], method, params, false);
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
    protected void onPostExecute(Bitmap result) {
        // Only 200 counts as success. Any other status, including 0 after a non-timeout I/O
        // failure, becomes an error whose code is that status and whose message is null.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            // 正常系
            listener.onResponse(statusCode, result);
        } else {
            // 異常系
            listener.onError(new SnwError(category, function, Integer.valueOf(statusCode), null), statusCode);
        }
    }
}
// vim:et:sw=4:ts=4
