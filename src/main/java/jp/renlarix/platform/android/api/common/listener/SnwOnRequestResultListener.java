package jp.renlarix.platform.android.api.common.listener;

/**
 * 各種APIからのレスポンスを受け取るリスナ。<br>
 * onResponseが呼び出されたら成功、onErrorが呼び出されたら失敗を示す。
 *
 *
 * @param <T>	レスポンスBodyのタイプ
 */
public interface SnwOnRequestResultListener<T> {
	
	/**
	 * -1 is never a valid HTTP status, so it can mark a missing one.
	 */
	public int STATUS_CODE_NOVALUE = -1;

	/**
	 * 通信に成功した際にコールされる。
	 * 必ずしも、APIの動作が成功しているとは限らないので、注意。
	 * 
	 * @param statusCode 成功時のHttpの返却コード。rawResponseがnullの場合は、STATUS_CODE_NOVALUEとして設定する。
	 * @param rawResponse 成功時に、APIから返却されるJSON文字列
	 */
	void onResponse(int statusCode, T rawResponse);

	/**
	 * 失敗時にコールされる。
	 * 
	 * @param error 失敗理由を示す、SnwErrorクラス。
	 * @param statusCode 失敗時のHttpの返却コード。値がない場合は、STATUS_CODE_NOVALUEとして設定する。
	 */
	void onError(SnwError error, int statusCode);

}
