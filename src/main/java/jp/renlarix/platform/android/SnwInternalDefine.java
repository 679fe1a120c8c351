package jp.renlarix.platform.android;

/**
 * SNWライブラリ内で使用する定数を定義します。
 */
public final class SnwInternalDefine {
    //----------------------------------
    // 共通 定数
    //----------------------------------
    public static final boolean IS_DEVELOPMENT = false;
    /** 最大リトライ回数 */
    public static final int MAX_RETRY_COUNT = 3;
    /** SDKアプリ環境値：本番 */
    public static final String SNW_APP_ENVIRONMENT_PRODUCTION = "production";
    /** SDKアプリ環境値：ステージング */
    public static final String SNW_APP_ENVIRONMENT_STAGING    = "staging";
    /** SDKアプリ環境値：開発 */
    public static final String SNW_APP_ENVIRONMENT_DEVELOPMENT = "develop";
    public static final String SNW_HOST_ELTEX            = "203.0.113.10";


    public static final String APP_AUTH_CALLBACK         = "app://authcode_callback";
    public static final String APP_SNS_LOGIN_CALLBACK    = "app://sns_login_callback";
    public static final String APP_INVITE_CALLBACK       = "app://invite_callback";
    public static final String APP_RESIGN_CALLBACK       = "app://resign_callback";
    public static final String APP_BACKUP_CALLBACK       = "app://backup_callback";
    public static final String APP_LOGIN_CALLBACK        = "app://login_callback";
    public static final String APP_LOGOUT_CALLBACK       = "app://logout_callback";
    public static final String APP_WEBVIEW_CLOSE_CALLBACK = "app://webview_close";
    public static final String APP_PUSHNOTIFY_CALLBACK   = "app://pushnotify_callback";
    public static final String APP_RETRY_CALLBACK        = "app://retry_callback";

    //----------------------------------
    // 接続先ホスト 定数
    //----------------------------------
    // Base host
    public static final String SNW_HOST_DEFAULT          = "api.platform.example";
    /**
     * SNW_HOST_SGN holds the same host as SNW_HOST_DEFAULT, and the other SGN hosts differ from it
     * only by a leading prefix such as sb-, stg- or dev-.
     */
    public static final String SNW_HOST_SGN              = "api.platform.example";
    public static final String SNW_HOST_SGN_SB           = "sb-api.platform.example";
    public static final String SNW_HOST_SGN_STG          = "stg-api.platform.example";
    public static final String SNW_HOST_SGN_DEV          = "dev-api.platform.example";

    /**
     * Follows the same prefix pattern as the hosts above, with qa- in front of the base host.
     */
    public static final String SNW_HOST_SGN_ELTEX        = "qa-api.platform.example";
}
