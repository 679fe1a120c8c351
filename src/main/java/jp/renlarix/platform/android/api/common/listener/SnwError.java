/*
 * Describes a failure as a code of the form {category}{function}-{detail} plus a message, and is
 * what SnwOnRequestResultListener.onError receives. Category and function stay at the "others"
 * value 99 unless one of the four-argument constructors sets them. Each constructor sets detail,
 * either from its argument or to 999. No shown method changes an instance after construction.
 */
package jp.renlarix.platform.android.api.common.listener;

public class SnwError {
	/**
	 * Shared placeholder built through the Integer constructor, so its code reads 9999-0.
	 */
	public static final SnwError EMPTY_ERROR = new SnwError(0, "no detail message exists.");
	
	/**
	 * Detail codes are not unique (000 and 001 each belong to several constants), so a detail code
	 * alone does not identify which constant produced it.
	 */
	public static final String DETAIL_USER_CANCEL_ERROR = "000";
	public static final String DETAIL_JSON_PARSE_ERROR = "000";
	public static final String DETAIL_INVALID_RECEIPT_DATA = "001";
	public static final String DETAIL_GPS_UNAVAILABLE = "001";
	public static final String DETAIL_JAILBREAK_ERROR = "001";
	public static final String DETAIL_NOT_LICENSED = "002";
	public static final String DETAIL_REQUIRED_ERROR = "099";
	public static final String DETAIL_UNKNOWN_ERROR = "999";
	public static final String DETAIL_NETWORK_UNAVAILABLE = "900";
	
	/**
	 * エラーカテゴリ：認証
	 */
	public static final String CATEGORY_AUTH = "00";

	/**
	 * エラーカテゴリ：ログイン
	 */
	public static final String CATEGORY_LOGIN = "01";

	/**
	 * エラーカテゴリ：ゲームコイン購入
	 */
	public static final String CATEGORY_PURCHASE_COIN = "02";

	/**
	 * エラーカテゴリ：アイテム購入（ゲームコイン）
	 */
	public static final String CATEGORY_PURCHASE_ITEM_BY_COIN = "03";

	/**
	 * エラーカテゴリ：アイテム購入（アイテム購入）
	 */
	public static final String CATEGORY_PURCHASE_ITEM_BY_STORE = "04";

	/**
	 * エラーカテゴリ：ユーザ情報登録/変更/取得
	 */
	public static final String CATEGORY_API_REGIST = "05";

	/**
	 * エラーカテゴリ：ユーザ一覧取得
	 */
	public static final String CATEGORY_API_PEOPLE = "06";

	/**
	 * エラーカテゴリ：AppDataAPI
	 */
	public static final String CATEGORY_API_APP_DATA = "07";
	
	/**
	 * エラーカテゴリ：IgnoteAPI
	 */
	public static final String CATEGORY_API_IGNORE_LIST = "08";

	/**
	 * エラーカテゴリ：アバター
	 */
	public static final String CATEGORY_API_AVATAR = "09";

	/**
	 * エラーカテゴリ：アバター情報
	 */
	public static final String CATEGORY_API_AVATAR_INFO = "10";

	/**
	 * エラーカテゴリ：モデレーション
	 */
	public static final String CATEGORY_API_MODERATION = "11";

	/**
	 * エラーカテゴリ：未受取プレゼント記述数
	 */
	public static final String CATEGORY_API_PRESENT_BOX_CNT = "12";

	/**
	 * エラーカテゴリ：シリアルコード受取処理
	 */
	public static final String CATEGORY_API_SERIAL_CODE = "13";

	/**
	 * エラーカテゴリ：招待済みチェック
	 */
	public static final String CATEGORY_API_INVITE_CHECK = "14";

	/**
	 * エラーカテゴリ：ユーザ等級
	 */
	public static final String CATEGORY_API_USER_GRADE = "15";
	
	/**
	 * エラーカテゴリ：コントリビューション
	 */
	public static final String CATEGORY_API_CONTRIBUTION = "16";
	
	/**
	 * エラーカテゴリ：バックアップ/リストア
	 */
	public static final String CATEGORY_BACKUP = "18";

	/**
	 * エラーカテゴリ：レシートチェック
	 */
	public static final String CATEGORY_CHECK_RECEIPT = "19";

	/**
	 * エラーカテゴリ：ポイント消費アイテム購入
	 */
	public static final String CATEGORY_PURCHASE_ITEM_BY_POINT = "20";

	/**
	 * エラーカテゴリ：その他
	 */
	public static final String CATEGORY_OTHERS = "99";
	
	
	/**
	 * エラー機能コード： 共通
	 */
	public static final String FUNCTION_CALL_API = "00";


	
	// 認証
	public static final String FUNCTION_AUTH_CODE = "02";
	/**
	 * Function codes repeat across the groups below (00 through 04 each occur more than once), so
	 * a function code is only told apart together with its category.
	 */
	public static final String FUNCTION_IDENT_CODE = "01";
	public static final String FUNCTION_ACCESS_TOKEN = "03";
	public static final String FUNCTION_BACKUP = "00";
	public static final String FUNCTION_BILLING = "01";
	// その他
	public static final String FUNCTION_JAILBREAK = "00";

	// コイン購入
	public static final String FUNCTION_CREATE_TRANSACTION = "00";
	public static final String FUNCTION_CLOSE_TRANSACTION_COIN = "02";
	public static final String FUNCTION_CLOSE_TRANSACTION_POINT = "02";
	// ボタン購入
	public static final String FUNCTION_CHECK_RECEIPT = "03";
	public static final String FUNCTION_CLOSE_TRANSACTION_BILLING = "04";
	public static final String FUNCTION_FINISHING_PURCHASE = "03";
	// 共通
	public static final String FUNCTION_COMMON_SETTING = "04";
	public static final String FUNCTION_USER_INFO = "05";
	public static final String FUNCTION_LOGIN = "00";

	/**
	 * PUSHトークン取得
	 */
	public static final String FUNCTION_GET_PUSH_TOKEN = "06";

	/**
	 * エラー機能コード：その他
	 */
	public static final String FUNCTION_OTHERS = "99";

	/**
	 * 「{カテゴリ}{機能コード}-{エラーコード}」のうちの、{カテゴリ}
	 */
	private String category = CATEGORY_OTHERS;

	/**
	 * 「{カテゴリ}{機能コード}-{エラーコード}」のうちの、{機能コード}
	 */
	private String function = FUNCTION_OTHERS;

	/**
	 * 「{カテゴリ}{機能コード}-{エラーコード}」のうちの、{エラーコード}
	 */
	private String detail;
	
	/**
	 * エラー内容を示すメッセージ。
	 */
	private final String message;

	/**
	 * Category and function stay 99 and detail becomes 999, so getCode gives 9999-999.
	 */
	public SnwError(String message) {
		this.detail = DETAIL_UNKNOWN_ERROR;
		this.message = message;
	}

	public SnwError(String detail, String message) {
		this.detail = detail;
		this.message = message;
	}

	/**
	 * String.valueOf turns a null Integer into the text null, and 7 into 7 with no zero padding,
	 * unlike the three-digit DETAIL constants.
	 */
	public SnwError(Integer detail, String message) {
		this.detail = String.valueOf(detail);
		this.message = message;
	}

	/**
	 * Only the four-argument constructors set category and function; null arguments are stored as
	 * given.
	 */
	public SnwError(String category, String function, String detail, String message) {
		this.category = category;
		this.function = function;
		this.detail = detail;
		this.message = message;
	}

	public SnwError(String category, String function, Integer detail, String message) {
		this.category = category;
		this.function = function;
		this.detail = String.valueOf(detail);
		this.message = message;
	}

	public String getCategoryCode() {
		return category;
	}

	public String getFunctionCode() {
		return function;
	}

	public String getdetailCode() {
		return detail;
	}

	/**
	 * Category and function are joined without a separator: category 05, function 05, detail 999
	 * gives 0505-999. A null part prints as null instead of throwing.
	 */
	public String getCode() {
		return new StringBuilder(String.valueOf(category)).append(function)
											.append("-")
											.append(detail)
											.toString();
	}

	/**
	 * Returns the message, not the detail code; the detail code comes from getdetailCode.
	 */
	public String getDetail() {
		return message;
	}

	/**
	 * Formats as (code) {message}; new SnwError("timeout") gives (9999-999) {timeout}.
	 */
	@Override
	public String toString() {
		return new StringBuilder("(")
					.append(getCode())
					.append(")")
					.append(" ")
					.append("{")
					.append(getDetail())
					.append("}")
					.toString();
	}

}
