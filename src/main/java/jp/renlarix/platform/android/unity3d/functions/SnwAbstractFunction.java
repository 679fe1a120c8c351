/*
 * Base for the Unity bridge tasks, each run as a Thread: a subclass is built with an argument map,
 * and its run() reads that map through getOptions() and the Activity through getCurrentActivity(),
 * then replies to the Unity object SnwCallbackReceiver using the shared callback method names
 * declared here.
 */
package jp.renlarix.platform.android.unity3d.functions;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

/**
 * 機能処理の抽象クラス
 *
 */
public abstract class SnwAbstractFunction extends Thread {
	/** メソッド名(成功時)　*/
	protected static final String METHOD_NAME_ONSUCCESS = "OnSuccess";
	/** メソッド名(文字列成功時)　*/
	protected static final String METHOD_NAME_ONSUCCESS_STRING = "OnSuccessWithString";
	/** メソッド名(失敗時)　*/
	protected static final String METHOD_NAME_ONFAILURE = "OnFailure";
	/** 受信先クラス名　*/
	protected static final String RECEIVER_OBJECT_NAME = "SnwCallbackReceiver";

	/** 引数 */
	private Map<String, Object> options;

	/**
	 * コンストラクタ
	 * @param options 引数
	 */
	public SnwAbstractFunction(Map<String, Object> options) {
		// The map is stored as given, and getOptions() returns this same object.
		this.options = options;
	}

	/**
	 * Activityを取得します。
	 * @return Activity
	 */
	protected Activity getCurrentActivity() {
		// Read from Unity's static field on every call rather than cached.
		return UnityPlayer.currentActivity;
	}

	/**
	 * コンストラクタで渡された引数Mapを取得します。
	 * @return 引数Map
	 */
	protected Map<String, Object> getOptions() {
		return options;
	}

}
