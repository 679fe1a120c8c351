/*
 * Wraps android.util.Log so SDK logging can be silenced by the single flag
 * SnwInternalDefine.IS_DEVELOPMENT. Gated methods return 0 when nothing is written, otherwise
 * Log's result. Tag-less overloads use the SnwSDK tag, and most forward to the gated tagged
 * versions.
 */
package jp.renlarix.platform.android.common;

import android.util.Log;

import jp.renlarix.platform.android.SnwInternalDefine;

/**
 * ログ出力用クラス。
 * isDevelopmentがfalseの間は、タグ指定のログ出力を抑制する。
 */
public class SnwLogUtils {
	private static final String SNW_SDK_DEBUG_TAG = "SnwSDK";

	public static int d(String aLog) {
		return d(SNW_SDK_DEBUG_TAG, aLog);
	}
	
	/**
	 * IS_DEVELOPMENT is false, so every tagged overload writes nothing and returns 0.
	 */
	public static int d(String aTag, String aLog) {
		int ret = 0;
		if (SnwInternalDefine.IS_DEVELOPMENT) {
			ret = Log.d(aTag, aLog);
		}
		return ret;
	}

	public static int e(String aTag, String aLog) {
		int ret = 0;
		if (SnwInternalDefine.IS_DEVELOPMENT) {
			ret = Log.e(aTag, aLog);
		}
		return ret;
	}

	/**
	 * This overload and i(String) call Log directly rather than a gated version, so they write
	 * whatever IS_DEVELOPMENT holds.
	 */
	public static int e(String aLog) {
		return Log.e(SNW_SDK_DEBUG_TAG, aLog);
	}
	
	public static int e(String aLog, Throwable aThrowable) {
		return e(SNW_SDK_DEBUG_TAG, aLog, aThrowable);
	}
	
	public static int e(String aTag, String aLog, Throwable aThrowable) {
		int ret = 0;
		if (SnwInternalDefine.IS_DEVELOPMENT) {
			ret = Log.e(aTag, aLog, aThrowable);
		}
		return ret;
	}
	
	/**
	 * The single argument is logged as the message under the SnwSDK tag, whatever its parameter
	 * name says.
	 */
	public static int w(String aTag) {
		return SnwLogUtils.w(SNW_SDK_DEBUG_TAG, aTag);
	}

	public static int w(String aTag, String aLog) {
		int ret = 0;
		if (SnwInternalDefine.IS_DEVELOPMENT) {
			ret = Log.w(aTag, aLog);
		}
		return ret;
	}
	
	public static int i(String aLog) {
		return Log.i(SNW_SDK_DEBUG_TAG, aLog);
	}
	
	public static int i(String aTag, String aLog) {
		int ret = 0;
		if (SnwInternalDefine.IS_DEVELOPMENT) {
			ret = Log.i(aTag, aLog);
		}
		return ret;
	}

	public static int v(String aLog) {
		return SnwLogUtils.v(SNW_SDK_DEBUG_TAG, aLog);
	}
	
	public static int v(String aTag, String aLog) {
		int ret = 0;
		if (SnwInternalDefine.IS_DEVELOPMENT) {
			ret = Log.v(aTag, aLog);
		}
		return ret;
	}

}
