/*
 * Unchecked exception carrying two public, mutable integer codes, an upper and a lower category,
 * alongside the message and cause.
 */
package jp.renlarix.platform.android.exception;

/**
 * ランタイム例外
 *
 * @code1   上位コード(ex:SnwError.Type/SnwError.Type.API)
 * @code2   下位コード(ex:SnwError.Type.API/SnwError.Code.PARAMETER)
 */
public class SnwException extends RuntimeException {

	private static final long serialVersionUID = -7023243083738969284L;

	public int code1;
	public int code2;

	public SnwException(int code1, int code2, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);

		this.code1 = code1;
		this.code2 = code2;
	}
}
