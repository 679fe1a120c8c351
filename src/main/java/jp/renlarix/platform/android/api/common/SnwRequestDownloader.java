/*
 * Performs one HTTP request with the Apache client and turns the response into a string or a
 * bitmap through a response handler. request builds the HttpUriRequest for the chosen method, adds
 * identity and token headers, sets 10-second timeouts and runs it on a new connection manager that
 * is shut down afterwards. The handlers write the status code and headers into this object's
 * fields, so the getters mean something only after a request, and an instance suits one request at
 * a time. Timeouts are recorded as 408.
 */
package jp.renlarix.platform.android.api.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.renlarix.platform.android.common.SnwAccessToken;
import jp.renlarix.platform.android.common.SnwHelpers;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.internal.SnwCore;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SnwRequestDownloader {
    /**
     * This stays 0 when the url is empty or a request fails with an I/O error other than a
     * timeout, so callers then see 0 instead of an HTTP status.
     */
    private int statusCode;
    /**
     * Only the string handler sets this, so bitmap requests leave it unchanged.
     */
    private Header[] headers;

    private int STATUS_CODE_NETWORK_UNAVAILABLE = 900;
    public static final int WAIT_TIME_DEFAULT = 10;

    public int getStatusCode() {
        return this.statusCode;
    }

    public Header[] getAllHeaders() {
        return this.headers;
    }

    public static enum HttpMethod {
        POST,
        POST_JSON,
        GET,
        DELETE
    }

    /**
     * Returns null for an empty url, a failed request or a response without a body.
     */
    public String requestString(String url, HttpMethod method, Map<String, Object> params, boolean isHandleRedirectMyself) {
        return request(url, method, params, isHandleRedirectMyself, responseHandlerForString);
    }

    public Bitmap requestBitmap(String url, HttpMethod method, Map<String, Object> params, boolean isHandleRedirectMyself) {
        return request(url, method, params, isHandleRedirectMyself, responseHandlerForBitmap);
    }

    public <T> T request(String url, HttpMethod method, Map<String, Object> params, boolean isHandleRedirectMyself, ResponseHandler<T> responseHandler) {
        if (url != null && url.length() > 0) {
            // A missing map is replaced so that createRequest can iterate or encode it without a
            // null check.
            if (params == null) {
                params = new HashMap<String, Object>();
            }

            HttpUriRequest request = createRequest(url, method, params);

            SnwLogUtils.d("url=" + request.getURI());

            // ヘッダー設定
            SnwCore core = SnwCore.getInstance();

            // The Authorization value joins the token type and the token with a space, and the
            // header is left out when no token is held.
            SnwAccessToken accessToken = core.getSnwAccessToken();
            if (accessToken != null && accessToken.getAccessToken() != null) {
                request.addHeader("Authorization", accessToken.getTokenType() + " " + accessToken.getAccessToken());
            }
            // ApplicationId and platform are always sent, while the device headers are sent only
            // when the core supplies them.
            request.addHeader("ApplicationId", core.getAppId());
            String deviceIdentifier = core.getDeviceIdentifier();
            if (deviceIdentifier != null) {
                request.addHeader("DeviceIdentifier", deviceIdentifier);
            }
            String deviceInfo = core.getDeviceInformation();
            if (deviceInfo != null) {
                request.addHeader("DeviceInformation", deviceInfo);
            }
            request.addHeader("platform", "android");

            SnwLogUtils.d("request headers >>");
            for (Header header : request.getAllHeaders()) {
                // トークンはログに出さない
                if ("Authorization".equalsIgnoreCase(header.getName())) {
                    SnwLogUtils.d(header.getName() + ": ****");
                } else {
                    SnwLogUtils.d(header.toString());
                }
            }
            SnwLogUtils.d("<<");

            HttpParams httpparam = new BasicHttpParams();
            // Connecting and waiting for data are each limited to 10,000 ms, and going past either
            // ends in the 408 handling below.
            HttpConnectionParams.setConnectionTimeout(httpparam, 10000);
            HttpConnectionParams.setSoTimeout(httpparam, 10000);

            // A new client and connection manager are made for each request, and the manager is
            // shut down in finally so no connection outlives the call.
            ClientConnectionManager ccm = getClientConnectionManager(httpparam);
            DefaultHttpClient client = new DefaultHttpClient(ccm, httpparam);
            if (isHandleRedirectMyself) {
                // With automatic redirects off, a 3xx response reaches the handler as it is.
                client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
            }

            try {
                // The handler runs inside execute and sets statusCode, and the string handler also
                // sets headers, before this returns.
                return client.execute(request, responseHandler);
            } catch (ConnectTimeoutException cte) {
                cte.printStackTrace();
                // Both kinds of timeout are recorded as 408 so callers can retry, and the method
                // then falls through to return null.
                statusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                statusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            } catch (ClientProtocolException e) {
                // Other failures are only logged. statusCode keeps its previous value and null is
                // returned.
                SnwLogUtils.e("Download failed due to exception", e);
            } catch (IOException e) {
                SnwLogUtils.e("Download failed due to exception", e);
            } finally {
                client.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    private ResponseHandler<String> responseHandlerForString = new ResponseHandler<String>() {
        @Override
        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            // The status is stored before the body is read, so it is kept even if reading the body
            // throws.
            statusCode = response.getStatusLine().getStatusCode();
            headers = response.getAllHeaders();
            // UTF-8 is used only when the response declares no charset. A response with no body,
            // such as 204, gives null.
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");

            SnwLogUtils.d("response ... statusCode=" + statusCode + ", body=" + body);
            return body;
        }
    };

    private ResponseHandler<Bitmap> responseHandlerForBitmap = new ResponseHandler<Bitmap>() {
        @Override
        public Bitmap handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            statusCode = response.getStatusLine().getStatusCode();

            Bitmap bitmap = null;
            // Only a 200 body is decoded. Any other status, or a body the decoder cannot read,
            // gives null.
            switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
                break;
            default:
                // 200以外の場合
                break;
            }
            return bitmap;
        }
    };

    private HttpUriRequest createRequest(String url, HttpMethod method, Map<String, Object> params) {
        SnwLogUtils.d("Request method=" + method);

        HttpUriRequest request = null;
        // GET and DELETE put the parameters in the query string, POST sends them form-encoded and
        // POST_JSON sends them as a JSON body.
        switch (method) {
        case GET:
            String query = SnwHelpers.map2QueryString(params);
            // The "?" is added only when the helper returns a non-empty query, so an empty map
            // leaves the url unchanged.
            if (query != null && !(query.isEmpty())) {
                url += "?" + query;
            }
            request = new HttpGet(url);
            break;
        case DELETE:
            String deleteQuery = SnwHelpers.map2QueryString(params);
            if (deleteQuery != null && !(deleteQuery.isEmpty())) {
                url += "?" + deleteQuery;
            }
            request = new HttpDelete(url);
            break;
        case POST:
            HttpPost post = new HttpPost(url);
            request = post;

            // 引数初期化
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            for (Entry<String, Object> entry : params.entrySet()) {
                // Each value is turned into text with String.valueOf, so a null value is sent as
                // the text "null".
                nvps.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
            }
            SnwLogUtils.d("params=" + nvps);
            try {
                // 引数設定
                post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            break;
        case POST_JSON:
            HttpPost postJSON = new HttpPost(url);
            request = postJSON;

            // json初期化
            JSONObject jsonParams = SnwHelpers.map2Json(params);
            SnwLogUtils.d("params=" + jsonParams);
            try {
                // The explicit Content-type tells the server that the body is JSON in UTF-8.
                postJSON.addHeader("Content-type", "application/json; charset=UTF-8");
                postJSON.setEntity(new StringEntity(jsonParams.toString(), HTTP.UTF_8));
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
            }
            break;
        }
        return request;
    }

    private ClientConnectionManager getClientConnectionManager(HttpParams params) {
        // 標準の証明書検証とホスト名検証を使う
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

        // These settings go into the same params object that is later given to the client, so
        // every request uses HTTP/1.1 with UTF-8 content.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        SchemeRegistry registry = new SchemeRegistry();
        // Plain http is served on port 80, and https on port 443 through the default SSL socket
        // factory.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));

        return new ThreadSafeClientConnManager(params, registry);
    }
}
// vim:et:sw=4:ts=4
