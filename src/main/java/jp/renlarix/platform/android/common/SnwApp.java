/*
 * Sets up the SDK's global state. When run as the app's Application, onCreate records the instance
 * and its context in static fields, initialises SnwCore with that context, and then requires
 * SnwCore to hold an app id and scheme. The static init overload taking a Context builds an
 * instance by hand, attaches the given context and runs the same onCreate. It then applies server
 * settings. The instance methods read or clear credentials kept in SnwCore, so they depend on that
 * setup having run.
 */
package jp.renlarix.platform.android.common;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import jp.renlarix.platform.android.internal.SnwCore;

/**
 * SnwAppは、アプリ共通のデータを保持する。
 */
public class SnwApp extends Application {
	public static final String SNW_SDK_VERSION = "1_1_10";

	/**
	 * Both statics stay null until onCreate has run; getInstance and getAppContext return them as
	 * they are.
	 */
	private static SnwApp instance;
	private static Context appContext;
	/**
	 * When set, this replaces what getApplicationContext returns; only the Context overload of
	 * init sets it.
	 */
	private Context context = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Because getApplicationContext is overridden, appContext is the injected context whenever
		// one was set before onCreate.
		appContext = getApplicationContext();
		// SnwCore インスタンス初期化
		SnwCore.init(appContext);

		// 設定値チェック
		checkAppSettings();
	}
	
	
	private void setUnityContext( Context context )
	{
		this.context = context;
	}
	@Override
	public Context getApplicationContext()
	{
		if ( this.context == null )
		{
			// Context指定なし=SnwAppクラスがアプリのカスタムAppとして利用されるケース
			return super.getApplicationContext();
		}

		// Unity側からAndroid SDKを使用する場合、 Unity側からコンテキストの指定を行う
		return context;
	}
	
	/**
	 * SDKで使用するサーバーを設定する
	 * 
	 * @param targetHostId	接続先のアプリサーバー判定
	 * @param getIdentCodeUrl
	 * @param updateIdentCodeUrl
	 * @param payTranUrl
	 */
	public static void init(
			SnwTargetHostId targetHostId,
			String getIdentCodeUrl,
			String updateIdentCodeUrl,
			String payTranUrl)
	{
		SnwCore snwCore = SnwCore.getInstance();
		snwCore.setRemoteServer(targetHostId, getIdentCodeUrl, updateIdentCodeUrl, payTranUrl);
	}

	/**
	 * SnwAppを利用可能な状態に設定する。
	 * 
	 * 	UnityからSDKを使用する場合、SnwAppはCustomApplicationとして使用する
	 *
	 * unityのOncreateにて呼び出す
	 * 
	 * @param context Unityからの場合はモノビヘイビアダークラスのコンテキスト
	 * @param targetHostId	接続先のアプリサーバー判定
	 * @param getIdentCodeUrl
	 * @param updateIdentCodeUrl
	 * @param payTranUrl
	 */
	public static void init(
			Context context,
			SnwTargetHostId targetHostId,
			String getIdentCodeUrl,
			String updateIdentCodeUrl,
			String payTranUrl)
	{
		// 新しくSnwAppインスタンスを生成してUnityContextを設定、初期化する。　定義したClassのOncreateは呼び出されない
		SnwApp app = new SnwApp();
		// Order matters: onCreate reads getApplicationContext, which returns the given context
		// only once it has been set here.
		app.setUnityContext( context );
		app.onCreate();
		
		// Server settings are applied only after onCreate has run SnwCore.init.
		init(targetHostId, getIdentCodeUrl, updateIdentCodeUrl, payTranUrl);
	}

	/**
	 * アプリ設定値のチェックを行う。
	 */
	private void checkAppSettings()
	{
		// Runs after SnwCore.init because it reads values held by SnwCore; a null or empty app id
		// or scheme aborts startup with a RuntimeException.
		SnwCore snwCore = SnwCore.getInstance();
		String appId = snwCore.getAppId();
		if (appId == null || appId.isEmpty())
		{
			throw new RuntimeException("snw_app_id is required!");
		}

		String appSchema = snwCore.getApplicationScheme();
		if (appSchema == null || appSchema.isEmpty())
		{
			throw new RuntimeException("snw_app_scheme is required!");
		}
	}

	/**
	 * application contextを取得する
	 * @return Application Context
	 */
	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * シングルトン取得
	 * @return SnwApp
	 */
	public static SnwApp getInstance() {
		return instance;
	}

	/**
	 * identCodeを取得する。<br>
	 * 認証情報とは、identCodeとsecretKeyで1組である。
	 * 
	 * @return identCode
	 */
	public String getIdentCode() {
		return SnwCore.getInstance().getIdentCode();
	}

	public String getSecretKey() {
		return SnwCore.getInstance().getSecretKey();
	}

	/**
	 * SNW認証に利用する認証情報をクリアする。
	 * 通常、ログアウトの際に利用する。
	 */
	public void clearAuthenticateInfomation() {
		SnwCore snwCore = SnwCore.getInstance();
		if ( snwCore != null )
		{
			snwCore.clearIdentCodeAndSecretKey();
			snwCore.setAuthCode(null);
			// A token built from null and zero fields is stored in place of the previous one,
			// rather than null.
			snwCore.setSnwAccessToken(new SnwAccessToken(null, null, 0, null));
			
			// app version と registration idの破棄
			snwCore.setAppVersion(-1);
			snwCore.setRegistrationId(null);
		}
	}

	public SnwAccessToken getSnwAccessToken() {
		return SnwCore.getInstance().getSnwAccessToken();
	}


	public String getAuthCode(){
		return SnwCore.getInstance().getAuthCode();
	}

	/**
	 * アプリで利用する一時Uri情報を保持する
	 */
	public void setTmpOpenUrl(Uri tmpOpenUri) {
		SnwCore.getInstance().setTmpOpenUri(tmpOpenUri);
	}

	/**
	 * アプリケーションの動作環境を示す。
	 */
	public enum SnwAppEnvironment {
		SNW_APP_ENVIRONMENT_0(0),
		SNW_APP_ENVIRONMENT_1(1),
		SNW_APP_ENVIRONMENT_2(2),
		SNW_APP_ENVIRONMENT_3(3);
		private final int value;

		SnwAppEnvironment(int value) {
			this.value = value;
		}

		/**
		 * Returns the number given to each constant, which here equals its ordinal.
		 */
		public int intValue() {
			return value;
		}
	}

	/**
	 * host設定
	 */
	public static enum SnwTargetHostId {
		SNW_HOST_ID_0(0),
		SNW_HOST_ID_1(1),
		SNW_HOST_ID_2(2),
		SNW_HOST_ID_3(3),
		SNW_HOST_ID_4(4);

		private final int value;

		SnwTargetHostId(int value) {
			this.value = value;
		}

		public int intValue() {
			return value;
		}

	}

}
