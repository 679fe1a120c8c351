/*
 * Runs authenticateAfterLogout with a null argument on a new SnwAuth bound to the current
 * Activity, registering no observers of its own, so nothing here replies to Unity.
 */
package jp.renlarix.platform.android.unity3d.functions;

import java.util.Map;

import jp.renlarix.platform.android.seq.SnwAuth;

/**
 * 認証機能を呼び出す場合(ログアウト)
 *
 */
public class SnwCallLogoutAuthenticate extends SnwAbstractFunction {
	/** 引数名(オプション)  */
	public static final String KEY_OPTIONS = "options";

	/**
	 * コンストラクタ
	 */
	public SnwCallLogoutAuthenticate(Map<String, Object> options) {
        super(options);
	}

	/**
	 * 処理を実行します。
	 */
	public void run() {
		
		// API実行
		SnwAuth seqAuth = new SnwAuth(getCurrentActivity());
		seqAuth.authenticateAfterLogout(null);
	}

}
