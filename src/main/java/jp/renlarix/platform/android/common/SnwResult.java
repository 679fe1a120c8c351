/*
 * Holds the outcome of an operation: the constructor used sets success to true with a value or to
 * false with an SnwError, leaving the other field null.
 */
package jp.renlarix.platform.android.common;

import jp.renlarix.platform.android.api.common.listener.SnwError;

/**
 * @see SnwResult#value , SnwResult#error.
 *
 */
public class SnwResult<T> {

	private boolean success;

	private T value;

	private SnwError error;

	/**
	 * Construct for normal.
	 */
	public SnwResult(T value) {
		success = true;
		this.value = value;
	}

	/**
	 * Construct for abnormal.
	 */
	public SnwResult(SnwError error) {
		success = false;
		this.error = error;
	}

	public boolean success() { return success; }

	public T getValue() { return value; }

	public SnwError getError() { return error; }
}
