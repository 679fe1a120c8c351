/*
 * Carries one HTTP result: the status code (an Integer, so it may be null), the parsed response of
 * type T and the response headers, all set by the constructor and read through getters.
 */
package jp.renlarix.platform.android.api.common;

import org.apache.http.Header;

/**
 * ステータスコード、レスポンス、レスポンスヘッダーの組.
 */
public class SnwResponseWithStatus<T> {
    private Integer statusCode;
    private T response;
    private Header[] headers;

    public SnwResponseWithStatus(Integer statusCode, T response, Header[] headers) {
        this.statusCode = statusCode;
        this.response = response;
        this.headers = headers;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public T getResponse() {
        return response;
    }

    public Header[] getHeaders() {
        return headers;
    }
}
// vim:et:sw=4:ts=4
