/*
 * Static helpers used across the SDK. They convert org.json values to and from string maps and
 * lists, and read the server's error object into SnwError. They also build URL query strings,
 * compute an HMAC-SHA256 signature as lowercase hex, and read device, permission and network facts
 * from Android services. json2Item is the base conversion that jsonArray2list and the response
 * parsers build on. The two json2SnwError overloads differ only in whether category and function
 * reach the result. The only shared state is a main-thread Handler created on first request.
 */
package jp.renlarix.platform.android.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.internal.SnwCore;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サービスの共通処理用メソッドをまとめたクラス。
 * 
 */
public final class SnwHelpers {

	private static final String HASHING_ALGORISM = "hmacSHA256";

	/**
	 * Expected error layout is {"error":{"code":..., "detail":...}}.
	 */
	private static final String JSON_KEY_ERROR = "error";
	private static final String JSON_KEY_ERROR_CODE = "code";
	private static final String JSON_KEY_ERROR_DETAIL = "detail";

	public static Handler uiHandler = null;

	private SnwHelpers(){;}

	public static Handler getUiHandler() {

		// Created on first call and then reused; bound to the main looper, so work posted from any
		// thread runs on the UI thread.
		if(uiHandler == null) {
			uiHandler = new Handler(Looper.getMainLooper());
		}

		return uiHandler ;
	}

	/**
	 * jsonArray2list - JSONArrayをList<Map<String,String>>クラスに変換する。
	 * @param ja     JSONArray
	 * @return       List<Map<String,String>>クラスに変換した結果
	 * @throws JSONException JSOMの解析に失敗したとき
	 */
	public static List<Map<String,String>> jsonArray2list(JSONArray ja) throws JSONException {
		// Keeps array order; each element must be a JSON object, otherwise getJSONObject throws
		// JSONException to the caller.
		List<Map<String,String>> retList = new ArrayList<Map<String,String>>();
		int cnt = ja.length();
		for(int i = 0; i < cnt; i++) {
			JSONObject jitem = ja.getJSONObject(i);
			Map<String,String> item = json2Item(jitem);
			retList.add(item);
		}
		return retList;
	}
	
	/**
	 * json2Item - クエリのリターン値をMap<String,String>クラスに変換する。<br>
	 * 　　　　　　JSONObjectの値がnullの場合nullに変換される。
	 * @param jitem JSOMのクエリのひとつの結果
	 * @return      Map<String,String>クラスに変換した結果
	 * @throws JSONException JSOMの解析に失敗したとき
	 */
	public static Map<String,String> json2Item(JSONObject jitem) throws JSONException {
		// JSON null becomes a Java null value, not the text null; key order follows HashMap, not
		// the JSON text.
		Map<String,String> item = new HashMap<String,String>();
		for(Iterator<?> it = jitem.keys(); it.hasNext();){
			String n = (String)it.next();
			if(jitem.isNull(n)) {
				item.put(n, null);
			} else {
				item.put(n, jitem.getString(n));
			}
		}
		return item;
	}

	public static SnwError json2SnwError(JSONObject jsonObj) {
		SnwError e = null;
		try {
			// The server's code goes into the detail part and its detail text becomes the message,
			// with category and function left at 99: {"error":{"code":"401","detail":"bad"}} gives
			// code 9999-401.
			if(jsonObj != null && jsonObj.has(JSON_KEY_ERROR)) {
				JSONObject errorJsonObj = jsonObj.getJSONObject(JSON_KEY_ERROR);
				if(errorJsonObj != null
						&& errorJsonObj.has(JSON_KEY_ERROR_CODE) && errorJsonObj.has(JSON_KEY_ERROR_DETAIL)) {
					String code = errorJsonObj.getString(JSON_KEY_ERROR_CODE);
					String detail = errorJsonObj.getString(JSON_KEY_ERROR_DETAIL);

					e = new SnwError(code, detail);
				} else {
					// This fallback, the missing-error one and the parse-failure one each still
					// return an SnwError with detail 999 and a fixed message, so the method never
					// returns null.
					e = new SnwError("no error value.");
				}
			} else {
				e = new SnwError("no error object.");
			}
		} catch (JSONException e1) {
				SnwLogUtils.e("json parse error", e1);
				e = new SnwError("JSONObject different from expected.");
		}
		return e;
	}
	
	public static SnwError json2SnwError(String category, String function, JSONObject jsonObj) {
		SnwError e = null;
		try {
			if(jsonObj != null && jsonObj.has(JSON_KEY_ERROR)) {
				JSONObject errorJsonObj = jsonObj.getJSONObject(JSON_KEY_ERROR);
				if(errorJsonObj != null
						&& errorJsonObj.has(JSON_KEY_ERROR_CODE) && errorJsonObj.has(JSON_KEY_ERROR_DETAIL)) {
					String code = errorJsonObj.getString(JSON_KEY_ERROR_CODE);
					String detail = errorJsonObj.getString(JSON_KEY_ERROR_DETAIL);

					// The given category and function reach the result only on this path; the
					// fallbacks below use 99 and 99.
					e = new SnwError(category, function, code, detail);
				} else {
					e = new SnwError("no error value.");
				}
			} else {
				e = new SnwError("no error object.");
			}
		} catch (JSONException e1) {
				SnwLogUtils.e("json parse error", e1);
				e = new SnwError("JSONObject different from expected.");
		}
		return e;
	}

	public static JSONObject map2Json(Map<String, Object> map) {
		
		// Converts in place: nested maps are replaced by JSONObject and lists by JSONArray inside
		// the caller's map, so the input is changed after the call.
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getValue() instanceof Map) {
				@SuppressWarnings("unchecked")
				JSONObject obj = map2Json((Map<String, Object>) entry.getValue());
				entry.setValue(obj);
			}
			// Checked after the map branch, whose replacement is a JSONObject, so a value is
			// converted at most once. List elements must be maps, or the loop fails with
			// ClassCastException.
			if (entry.getValue() instanceof List) {
				List<JSONObject> convedList = new ArrayList<JSONObject>();
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> list = (List<Map<String, Object>>) entry.getValue();
				for (Map<String, Object> map2 : list) {
					convedList.add(map2Json(map2));
				}
				entry.setValue(new JSONArray(convedList));
			}
		}
		
		return new JSONObject(map);
	}

	/**
	 * list2String - リスト使った文字列を","で区切った一つの文字列に変換する。<br>
	 * 　　　　　　セパレータに","を使う<br>
	 * @param list リスト<br>
	 * @return リストを","ではんていた結果の文字列<br>
	 */
	public static String list2String(List<?> list) {
		return list2String(list, ",");
	}

	/**
	 * lis2String - リスト使った文字列をセパレータで区切った一つの文字列に変換する。<br>
	 * 　　　　　　セパレータがnullの場合は","を使う<br>
	 * @param list リスト<br>
	 * @param separator セパレータ<br>
	 * @return リストをセパレータではんていた結果の文字列<br>
	 */
	public static String list2String(List<?> list, String separator) {
		// Null or empty lists give an empty string.
		if(list == null || list.isEmpty()) {
			return "";
		}

		if(separator == null) {
			separator = ",";
		}
		StringBuilder sb =new StringBuilder();

		int i = 0;
		// A separator precedes every element but the first: [a, b, c] with "|" gives a|b|c; null
		// elements print as null.
		for(Object obj : list) {
			if(i !=0 ) {
				sb.append(separator);
			}
			sb.append(obj);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Map<K,V>を、api用のURLクエリー形式に変換する。<br>
	 * @param keyValues キーとバリューのマップ
	 *
	 * @return api用のURLクエリー形式
	 */
	public static <K,V> String map2QueryString(Map<K, V> keyValues) {
		// Keys and values pass through String.valueOf, so a null value is sent as the text null.
		// Pairs follow the map's iteration order, joined with & and URL-encoded as UTF-8; {id=5}
		// gives id=5.
		if(keyValues == null || keyValues.isEmpty()) {
			return "";
		}

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for(Map.Entry<K, V> e : keyValues.entrySet()) {
			list.add(new BasicNameValuePair(String.valueOf(e.getKey()), String.valueOf(e.getValue())));
		}
		return URLEncodedUtils.format(list, "UTF-8");
	}

	/**
	 * ハッシュ化処理を行う(シグネイチャに利用)
	 *
	 * @params str 元文字列
	 * @params key
	 * @return ハッシュ結果
	 */
	public static String hash(String str, String key) {
		// Key and input bytes use the platform default charset; the 32-byte MAC becomes 64 hex
		// characters. Returns null when the algorithm or key is rejected.
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), HASHING_ALGORISM);
		try {
			Mac mac = Mac.getInstance(HASHING_ALGORISM);
			mac.init(keySpec);
			byte[] result = mac.doFinal(str.getBytes());
			return byteToString(result);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each byte is read as unsigned and written as two lowercase hex digits: -1 becomes 255,
	 * written ff, and 10 becomes 0a.
	 */
	private static String byteToString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<b.length; i++) {
			int d = b[i];
			if (d<0) d+=256;
			if (d<16) sb.append("0");
			sb.append(Integer.toString(d, 16));
		}
		return sb.toString();
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceId(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDeviceId();
	}

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	public static boolean isJailbreak(Context context) {
		// Starts as true and becomes false only when starting su fails and the Superuser package
		// is also absent.
		boolean jailbroken = true;

		// チェック方法１
		try {
			Process process = Runtime.getRuntime().exec("su");
			// Only whether su can be started matters, so the process is ended at once.
			process.destroy();

		} catch (IOException e) {
			SnwLogUtils.d("cannot process「su」!");
			SnwLogUtils.d(e.getLocalizedMessage());

			// チェック方法２
			try {
				context.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
			} catch (PackageManager.NameNotFoundException e1) {
				SnwLogUtils.d("not installed Superuser!");
				SnwLogUtils.d(e1.getLocalizedMessage());
				jailbroken = false;
			}
		}
		
		return jailbroken;
	}

	/**
	 * 指定した permission が設定されているかどうかを調べる
	 * 
	 * @param checkPermission
	 * @param context
	 * @return true:指定した permission を持っている。 false:持ってない。
	 */
	public static boolean hasPermission(String checkPermission, Context context) {
		// A null permission or context answers false without querying the package manager.
		if (checkPermission == null || context == null) {
			return false;
		}
		String[] requested = getPermissionList(context);
		if (requested != null) {
			for (String rp : requested) {
				if (rp.equals(checkPermission)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 設定されている GET_PERMISSIONを取得する android.content.pm.PackageManager.GET_PERMISSIONS
	 * android.content.pm.PackageInfo.requestedPermissionsはリクエストを宣言したpermission
	 * android.content.pm.PackageInfo.permissionsは定義したpermission
	 * 
	 * @return パーミッションの配列
	 */
	public static String[] getPermissionList(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			// Null when the package lookup fails; requestedPermissions may itself be null, and
			// hasPermission treats both as having no permissions.
			return null;
		}
		String[] permission = packageInfo.requestedPermissions;
		return permission;
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo nInfo = SnwCore.getInstance().getNetworkInfo();
		
		// Null network info from SnwCore counts as offline.
		if (nInfo != null && nInfo.isConnected()) {
			return true;
		}
		return false;
	}
}
