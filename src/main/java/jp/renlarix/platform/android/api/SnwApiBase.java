/*
 * Shared base for the API classes. It builds the https URL of the REST endpoint from the host kept
 * by SnwCore, and starts asynchronous requests whose String body is turned into the shape each
 * caller wants. Most start methods create an SnwAsyncRequestTask with a category and function
 * code. They wrap the caller's listener in a String listener that parses the body through
 * SnwResponseParser, forward errors unchanged with their status code, and execute the task with
 * the request URL. Subclasses such as SnwAppData, SnwAvatar and SnwAvatarInfo validate input, fill
 * a parameter map and then call one of these methods.
 */
package jp.renlarix.platform.android.api;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

import jp.renlarix.platform.android.api.common.SnwAsyncImageRequestTask;
import jp.renlarix.platform.android.api.common.SnwAsyncRequestTask;
import jp.renlarix.platform.android.api.common.SnwRequestDownloader.HttpMethod;
import jp.renlarix.platform.android.api.common.SnwResponseParser;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.api.dto.SnwResponseListDto;
import jp.renlarix.platform.android.api.dto.SnwResponseMapAndEntryListDto;
import jp.renlarix.platform.android.common.SnwHelpers;
import jp.renlarix.platform.android.internal.SnwCore;

import org.json.JSONObject;

/**
 * SNW API の共通処理を実装したクラスです。
 * WebAPI のURL生成や、通信ロジックを共通化しています。
 *
 */
public class SnwApiBase {

    /**
     * Compared against a response's result value by parseResultToBoolean; only an exact match with
     * "success" counts as success.
     */
    protected static final String VALUE_RESULT_SUCCESS        = "success";
    protected static final String VALUE_RESULT_FAILED         = "failed";
    /**
     * Passed as responseKey by subclasses that read a list of entries, as SnwAvatarInfo does.
     */
    protected static final String RESPONSE_KEY_ENTRY              = "entry";
    /**
     * Put in the URL in place of a user id when the caller gives none, so the request addresses
     * the current user.
     */
    protected static final String VALUE_PF_ID_MYSELF              = "@me";

    /**
     * Parameter names shared by subclasses when filling the request map; SnwAvatarInfo adds count
     * and startIndex only when the caller supplies them.
     */
    protected static final String KEY_RESULT                      = "result";
    protected static final String KEY_COUNT                       = "count";
    protected static final String KEY_START_INDEX                 = "startIndex";
    protected static final String KEY_ACCESS_TOKEN                = "access_token";
    protected static final String KEY_OPTION                      = "option";

    /**
     * The host is read from SnwCore on every call rather than cached, so a host change there
     * applies to the next URL built.
     */
    protected String getSnwHost() {
        return SnwCore.getInstance().getTargetHost();
    }

    protected String getAppEnvironment(){
        return SnwCore.getInstance().getAppEnvironment();
    }
	
    public static final String SNW_WAPI_SCHEME   = "https://";

    public String getWebApiBaseUrl() {
        return SNW_WAPI_SCHEME + getSnwHost() + "/social/api/rest";
    }

    /**
     * Lowest-level variant: the caller's listener receives the raw body String without parsing.
     * The task is built and started on the calling thread. No accepted status code is given, so
     * the task's own rule decides which responses count as success.
     */
    protected void startRequestResponse(
            final HttpMethod method,
            final String requestUrl,
            final Map<String, Object> params,
            final String responseKey,
            final String category,
            final String function,
            final SnwOnRequestResultListener<String> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(
                    method, params, category, function, listener);
        downloader.execute(requestUrl);
    }

    /**
     * Same as the raw variant above, but gives the task one status code to accept, as
     * SnwAppData.deleteData does.
     */
    protected void startRequestResponse(
            final HttpMethod method,
            final int statusCodeAccepted,
            final String requestUrl,
            final Map<String, Object> params,
            final String responseKey,
            final String category,
            final String function,
            final SnwOnRequestResultListener<String> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(
                method, statusCodeAccepted, params, category, function, listener);
        downloader.execute(requestUrl);
    }
	
    /**
     * Unlike the other variants, task creation and execute() are posted to the UI thread handler.
     * This method therefore returns before the task exists and can be called from any thread. The
     * wrapper listener turns the body into a String-to-String map with parseBodyItem and
     * responseKey; SnwAppData.getData passes null as that key.
     */
    protected void startRequestResponseItem(
            final HttpMethod method,
            final String requestUrl,
            final Map<String, Object> params,
            final String responseKey,
            final String category,
            final String function,
            final SnwOnRequestResultListener<Map<String, String>> listener) {
        // リクエストタスクはUIスレッド上で生成・実行する
        SnwHelpers.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
            	
            	SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(method, params, category, function,
                                new SnwOnRequestResultListener<String>() {
                        @Override public void onResponse(int statusCode, String body) {
                            // Parsing happens inside the wrapper's onResponse, so the caller sees
                            // only the parsed map, never the body.
                            Map<String, String> resultMap = SnwResponseParser.parseBodyItem(body, responseKey);
                            listener.onResponse(statusCode, resultMap);
                        }
                        @Override public void onError(SnwError error, int statusCode) {
                            listener.onError(error, statusCode);
                        }
                });
                downloader.execute(requestUrl);
            }
        });
    }
	
    /**
     * Variant with one accepted status code. Unlike the overload above, it builds and executes the
     * task directly on the calling thread.
     */
    protected void startRequestResponseItem(
            final HttpMethod method,
            final int statusCodeAccepted,
            final String requestUrl,
            final Map<String, Object> params,
            final String responseKey,
            final String category,
            final String function,
            final SnwOnRequestResultListener<Map<String, String>> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(method, statusCodeAccepted, params, category, function,
                new SnwOnRequestResultListener<String>() {
                    @Override public void onResponse(int statusCode, String body) {
                        Map<String, String> resultMap = SnwResponseParser.parseBodyItem(body, responseKey);
                        listener.onResponse(statusCode, resultMap);
                    }
                    @Override public void onError(SnwError error, int statusCode) {
                        listener.onError(error, statusCode);
                    }
                });
        downloader.execute(requestUrl);
    }

    /**
     * Takes a list of accepted status codes for endpoints that may answer with more than one
     * success code; the body is parsed as in the other item variants.
     */
    protected void startRequestResponseItem(
            final HttpMethod method,
            final List<Integer> statusCodeAcceptedList,
            final String requestUrl,
            final Map<String, Object> params,
            final String responseKey,
            final String category,
            final String function,
            final SnwOnRequestResultListener<Map<String, String>> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(method, statusCodeAcceptedList, params, category, function,
                new SnwOnRequestResultListener<String>() {
                    @Override public void onResponse(int statusCode, String body) {
                        Map<String, String> resultMap = SnwResponseParser.parseBodyItem(body, responseKey);
                        listener.onResponse(statusCode, resultMap);
                    }
                    @Override public void onError(SnwError error, int statusCode) {
                        listener.onError(error, statusCode);
                    }
                });
        downloader.execute(requestUrl);
    }
	
    /**
     * Parses the whole body into a JSONObject with parseBodyJson; there is no responseKey, so no
     * sub-key is selected.
     */
    protected void startRequestResponseJson(
            final HttpMethod method,
            final String requestUrl,
            final Map<String, Object> params,
            final String category,
            final String function,
            final SnwOnRequestResultListener<JSONObject> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(method, params, category, function,
                new SnwOnRequestResultListener<String>() {
                    @Override public void onResponse(int statusCode, String body) {
                        JSONObject result = SnwResponseParser.parseBodyJson(body);
                        listener.onResponse(statusCode, result);
                    }
                    @Override public void onError(SnwError error, int statusCode) {
                        listener.onError(error, statusCode);
                    }
                });
        downloader.execute(requestUrl);
    }
	
    /**
     * Same JSON parsing as the method above, with one accepted status code handed to the task.
     */
    protected void startRequestResponseJson(
            final HttpMethod method,
            final int statusCodeAccepted,
            final String requestUrl,
            final Map<String, Object> params,
            final String category,
            final String function,
            final SnwOnRequestResultListener<JSONObject> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(method, statusCodeAccepted, params, category, function,
            new SnwOnRequestResultListener<String>() {
                @Override public void onResponse(int statusCode, String body) {
                    JSONObject result = SnwResponseParser.parseBodyJson(body);
                    listener.onResponse(statusCode, result);
                }
                @Override public void onError(SnwError error, int statusCode) {
                    listener.onError(error, statusCode);
                }
            }
        );
        downloader.execute(requestUrl);
    }
	
    /**
     * Builds a SnwResponseListDto from the body with parseBodyList, selecting the data under
     * responseKey.
     */
    protected void startRequestResponseList(
            final HttpMethod method,
            final String requestUrl,
            final Map<String, Object> params,
            final String responseKey,
            final String category,
            final String function,
            final SnwOnRequestResultListener<SnwResponseListDto> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(method, params, category, function,
                new SnwOnRequestResultListener<String>() {
                    @Override public void onResponse(int statusCode, String body) {
                        SnwResponseListDto result = SnwResponseParser.parseBodyList(body, responseKey);
                        listener.onResponse(statusCode, result);
                    }
                    @Override public void onError(SnwError error, int statusCode) {
                        listener.onError(error, statusCode);
                    }
                });
        downloader.execute(requestUrl);
    }

    /**
     * List parsing as above, with one accepted status code handed to the task.
     */
    protected void startRequestResponseList(
            final HttpMethod method,
            final int statusCodeAccepted,
            final String requestUrl,
            final Map<String, Object> params,
            final String responseKey,
            final String category,
            final String function,
            final SnwOnRequestResultListener<SnwResponseListDto> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(method, statusCodeAccepted, params, category, function,
                new SnwOnRequestResultListener<String>() {
                    @Override public void onResponse(int statusCode, String body) {
                        SnwResponseListDto result = SnwResponseParser.parseBodyList(body, responseKey);
                        listener.onResponse(statusCode, result);
                    }
                    @Override public void onError(SnwError error, int statusCode) {
                        listener.onError(error, statusCode);
                    }
                }
        );
        downloader.execute(requestUrl);
    }
	
    /**
     * Produces a SnwResponseMapAndEntryListDto through parseBodyMapAndEntrylist with responseKey.
     * SnwAvatarInfo calls this with "entry".
     */
    protected void startRequestResponseMapAndEntryList(
            final HttpMethod method,
            final String requestUrl,
            final Map<String, Object> params,
            final String responseKey,
            final String category,
            final String function,
            final SnwOnRequestResultListener<SnwResponseMapAndEntryListDto> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(method, params, category, function,
                new SnwOnRequestResultListener<String>() {
                    @Override public void onResponse(int statusCode, String body) {
                        SnwResponseMapAndEntryListDto result = SnwResponseParser.parseBodyMapAndEntrylist(body, responseKey);
                        listener.onResponse(statusCode, result);
                    }
                    @Override public void onError(SnwError error, int statusCode) {
                        listener.onError(error, statusCode);
                    }
                });
        downloader.execute(requestUrl);
    }
	
    /**
     * Map-and-entry-list parsing as above, with one accepted status code handed to the task.
     */
    protected void startRequestResponseMapAndEntryList(
            final HttpMethod method,
            final int statusCodeAccepted,
            final String requestUrl,
            final Map<String, Object> params,
            final String responseKey,
            final String category,
            final String function,
            final SnwOnRequestResultListener<SnwResponseMapAndEntryListDto> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(method, statusCodeAccepted, params, category, function,
                new SnwOnRequestResultListener<String>() {
                    @Override public void onResponse(int statusCode, String body) {
                        SnwResponseMapAndEntryListDto result = SnwResponseParser.parseBodyMapAndEntrylist(body, responseKey);
                        listener.onResponse(statusCode, result);
                    }
                    @Override public void onError(SnwError error, int statusCode) {
                        listener.onError(error, statusCode);
                    }
                }
        );
        downloader.execute(requestUrl);
    }

    /**
     * Images always use GET and go through SnwAsyncImageRequestTask. The caller's Bitmap listener
     * is handed to that task directly, with no wrapper or parser in between.
     */
    protected void startRequestResponseBitmap(
            final String requestUrl,
            final Map<String, Object> params,
            final String category,
            final String function,
            final SnwOnRequestResultListener<Bitmap> listener) {

        SnwAsyncImageRequestTask downloader = new SnwAsyncImageRequestTask(
        		HttpMethod.GET, params, category, function, listener);
        downloader.execute(requestUrl);
    }

    /**
     * For calls whose body is not needed: onResponse forwards only the status code with a null
     * value, while errors pass through unchanged.
     */
    protected void startRequestResponseVoid(
            final HttpMethod method,
            final String requestUrl,
            final Map<String, Object> params,
            final String category,
            final String function,
            final SnwOnRequestResultListener<Void> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(
                method, params, category, function,
                new SnwOnRequestResultListener<String>() {
                    @Override public void onResponse(int statusCode, String body) {
                        listener.onResponse(statusCode, null);
                    }
                    @Override public void onError(SnwError error, int statusCode) {
                        listener.onError(error, statusCode);
                    }
                });
        downloader.execute(requestUrl);
    }

    /**
     * Void variant with one accepted status code, used by SnwAppData.putData with HTTP 201.
     */
    protected void startRequestResponseVoid(
            final HttpMethod method,
            final int statusCodeAccepted,
            final String requestUrl,
            final Map<String, Object> params,
            final String category,
            final String function,
            final SnwOnRequestResultListener<Void> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(
                method, statusCodeAccepted, params, category, function,
                new SnwOnRequestResultListener<String>() {
                    @Override public void onResponse(int statusCode, String body) {
                        listener.onResponse(statusCode, null);
                    }
                    @Override public void onError(SnwError error, int statusCode) {
                        listener.onError(error, statusCode);
                    }
                });
        downloader.execute(requestUrl);
    }

    /**
     * Void variant with a list of accepted status codes; the body is discarded the same way.
     */
    protected void startRequestResponseVoid(
            final HttpMethod method,
            final List<Integer> statusCodeAcceptedList,
            final String requestUrl,
            final Map<String, Object> params,
            final String category,
            final String function,
            final SnwOnRequestResultListener<Void> listener) {

        SnwAsyncRequestTask downloader = new SnwAsyncRequestTask(
                method, statusCodeAcceptedList, params, category, function,
                new SnwOnRequestResultListener<String>() {
                    @Override public void onResponse(int statusCode, String body) {
                        listener.onResponse(statusCode, null);
                    }
                    @Override public void onError(SnwError error, int statusCode) {
                        listener.onError(error, statusCode);
                    }
                });
        downloader.execute(requestUrl);
    }

    /**
     * Returns true only when result equals "success". "failed", any other text and null all give
     * false, because equals is called on the constant.
     */
    protected Boolean parseResultToBoolean(String result){
        return VALUE_RESULT_SUCCESS.equals(result);
    }

}
