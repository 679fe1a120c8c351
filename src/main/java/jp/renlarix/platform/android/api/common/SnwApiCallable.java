/*
 * Runs one blocking HTTP request and packages its status code, parsed JSON body and response
 * headers, so it can be wrapped in a FutureTask and waited on by a synchronous API. Each call
 * makes its own downloader, so the status and headers it reads belong to that request alone.
 */
package jp.renlarix.platform.android.api.common;

import java.util.Map;
import java.util.concurrent.Callable;

import jp.renlarix.platform.android.api.common.SnwRequestDownloader.HttpMethod;

import org.json.JSONObject;

/**
 * Callableのラップ.
 * FutureTaskでラップして同期APIを実現するためのクラス.
 */
public class SnwApiCallable implements Callable<SnwResponseWithStatus<JSONObject>> {
    protected String url;
    protected HttpMethod method;
    protected Map<String, Object> params;
    /**
     * When true, the client does not follow redirects, which leaves the 3xx status and headers for
     * the caller. The three-argument constructor keeps the default of false.
     */
    private boolean isHandleRedirectMyself = false;

    /**
     * コンストラクター.
     *
     * @param url リクエスト先URL
     * @param method HTTPメソッド
     * @param params パラメータ
     */
    public SnwApiCallable(String url, HttpMethod method, Map<String, Object> params) {
        this.url = url;
        this.method = method;
        this.params = params;
    }

    /**
     * コンストラクター.
     *
     * @param url リクエスト先URL
     * @param method HTTPメソッド
     * @param params パラメータ
     * @param isHandleRedirectMyself リダイレクトを自身で処理するか
     */
    public SnwApiCallable(String url, HttpMethod method, Map<String, Object> params, boolean isHandleRedirectMyself) {
        this.url = url;
        this.method = method;
        this.params = params;
        this.isHandleRedirectMyself = isHandleRedirectMyself;
    }

    @Override
    public SnwResponseWithStatus<JSONObject> call() throws Exception {
        SnwRequestDownloader downloader = new SnwRequestDownloader();
        String body = downloader.requestString(this.url, this.method, this.params, isHandleRedirectMyself);
        int statusCode = downloader.getStatusCode();
        JSONObject responseJson = null;
        // A missing or empty body, such as after a 204 or a failed connection, leaves the JSON
        // null instead of being parsed.
        if (body != null && !body.isEmpty()) {
            responseJson = SnwResponseParser.parseBodyJson(body);
        }

        return new SnwResponseWithStatus<JSONObject>(statusCode, responseJson, downloader.getAllHeaders());
    }
}
// vim:et:sw=4:ts=4
