/*
 * Runs authenticateAfterBackup with a null argument on a new SnwAuth bound to the current
 * Activity; unlike SnwCallAuthenticate, it registers no observers of its own.
 */
package jp.renlarix.platform.android.unity3d.functions;

import java.util.Map;

import jp.renlarix.platform.android.seq.SnwAuth;

/**
 * 認証機能を呼び出す場合
 *
 */
public class SnwCallBackupAuthenticate extends SnwAbstractFunction {
	/** 引数名(オプション)  */
	public static final String KEY_OPTIONS = "options";

	/**
	 * コンストラクタ
	 * @param options 引数
	 */
	public SnwCallBackupAuthenticate(Map<String, Object> options) {
        super(options);
	}

	/**
	 * 処理を実行します。
	 */
	public void run() {
		// API実行
		SnwAuth seqAuth = new SnwAuth(getCurrentActivity());
		seqAuth.authenticateAfterBackup(null);
	}

}
