/*
 * Converts between the string and JSON forms the Unity bridge exchanges and the SDK's DTOs and
 * errors. separateByComma and convertToMap split loose comma text and clean each piece with
 * customTrim, which relies on isEmpty. jsonToItems turns a JSON array into payment items. The
 * convert*ToJson methods build JSON text by hand, most then re-parse it with JSONObject to check
 * and normalise it. createResponseJson wraps one of those results with a listener key.
 */
package jp.renlarix.platform.android.unity3d.util;

import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.dto.SnwPaymentItemDto;
import jp.renlarix.platform.android.api.dto.SnwResponseListDto;
import jp.renlarix.platform.android.api.dto.SnwResponseMapAndEntryListDto;
import jp.renlarix.platform.android.api.dto.SnwUserInfoDto;
import jp.renlarix.platform.android.common.SnwLogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnwUtils
{
	private static final String TAG = "SnwUtils";

	private static final String KEY_NAME_PRICE = "price";
	private static final String KEY_NAME_DESCRIPTION = "description";
	private static final String KEY_NAME_NAME = "name";
	private static final String KEY_NAME_QUANTITY = "quantity";
	private static final String KEY_NAME_IMAGEURL =	"imageUrl";
	private static final String KEY_NAME_PRODUCT_ID = "productId";
	private static final String KEY_NAME_STARTINDEX = "startIndex";
	private static final String KEY_NAME_ITEMSPERPAGE = "itemsPerPage";
	private static final String KEY_NAME_TOTALRESULTS = "totalResults";

	/**
	 * Null input gives an empty list. Example: "a, \"b\",,null" splits into "a", " \"b\"", "" and
	 * "null"; customTrim turns the last two into null, so the result is ["a","b"]. A piece of only
	 * spaces trims to "" and is kept.
	 */
	public static List<String> separateByComma(String str)
	{
		List<String> stringList;

		if (str == null) {
			stringList = new ArrayList<String>();

		} else {

			// カンマで区切って配列を生成。
			String[] stringArray = str.split(",");

			stringList = new ArrayList<String>();
			String trimedString;
			for (String e : stringArray) {
				trimedString = customTrim(e);
				if (trimedString != null) {
					stringList.add(trimedString);
				}
			}
		}
		return stringList;
	}

	public static Map<String, String> convertToMap(String str)
	{
	    // Null or zero-length input gives null, so callers must tell this apart from an empty map.
	    if (isEmpty(str)) {
	        return null;
	    }

	    Map<String, String> map = new HashMap<String, String>();

	    // Only one leading "{" and one trailing "}" are removed, so "{a:1, b:\"x\"}" becomes "a:1,
	    // b:\"x\"" and parses to {a=1, b=x}.
	    str = str.replaceAll("^\\{", "");
	    str = str.replaceAll("\\}$", "");
	    // Pairs are split on every comma, so a value cannot contain a comma.
	    String[] stringArray = str.split(",");
	    String trimedKeyValue;
	    String[] trimedKeyValueArray;
	    String key;
	    String val;
	    for (String keyValue : stringArray) {

	        trimedKeyValue = customTrim(keyValue);
            // An empty piece, as in "a:1,,b:2", fails the whole parse with null rather than being
            // skipped.
            if (trimedKeyValue == null) {
                Log.e(TAG, keyValue + " is not key-value String.");
                return null;
            }
	        // The limit of 2 splits only at the first colon, so "t:10:30" keeps "10:30" as the
	        // value.
	        trimedKeyValueArray = trimedKeyValue.split(":", 2);
	        if (trimedKeyValueArray.length != 2) {
	            Log.e(TAG, keyValue + " is not key-value String.");
	            return null;
	        }

	        key = customTrim(trimedKeyValueArray[0]);
	        // A value written as null or "null" is stored as a null value; only a null key is
	        // rejected.
	        val = customTrim(trimedKeyValueArray[1]);

	        if (key == null) {
	            Log.e(TAG, String.format("In \"%s\" string, key cannot be null.", str));
	            return null;
	        }

	        map.put(key, val);
	    }

	    return map;
	}

	public static boolean isEmpty(Object obj){
		// Only null, or a zero-length String, StringBuilder or StringBuffer, counts as empty;
		// whitespace is not empty and any other non-null object never is.
		return obj == null || (
				(obj instanceof String || obj instanceof StringBuilder || obj instanceof StringBuffer)
				&& obj.toString().length() == 0);
	}

	// 空文字・前後空白と「(「"」)」 は削除。
	public static String customTrim(String str)
	{
		String ret;
		if (isEmpty(str)) {
			ret = null;
		} else {
			String trimedStr = str.trim();
			// The literal text "null" is treated like no value, which both parsers above rely on.
			if ("null".equals(trimedStr)) {
				ret = null;
			} else {
				// One quote is removed from each end, and every CRLF or LF anywhere is deleted, so
				// "\"a\r\nb\"" gives "ab".
				ret = trimedStr.replaceAll("^\"|\"$", "").replaceAll("\r?\n", "");
			}
		}
		return ret;
	}

	public static List<SnwPaymentItemDto> jsonToItems(String itemsJson)
	{
		List<SnwPaymentItemDto> itemList = new ArrayList<SnwPaymentItemDto>();

		SnwPaymentItemDto item = null;
    	JSONObject ret_jsonobject = null;
    	JSONArray ret_jsonarray = null;
    	try {
    		ret_jsonarray = new JSONArray(itemsJson);

    		for(int i=0; i<ret_jsonarray.length() ; i++)
    		{
    			// name, price, description and quantity are required; a missing or mistyped one
    			// throws JSONException, and the whole result becomes null rather than a partial
    			// list.
    			ret_jsonobject = ret_jsonarray.getJSONObject(i);
    			item = new SnwPaymentItemDto();
    			item.setName(ret_jsonobject.getString(KEY_NAME_NAME));
    			item.setPrice(ret_jsonobject.getInt(KEY_NAME_PRICE));
    			item.setDescription(ret_jsonobject.getString(KEY_NAME_DESCRIPTION));
    			item.setQuantity(ret_jsonobject.getInt(KEY_NAME_QUANTITY));

    			// imageUrl and productId are optional and left unset when absent.
    			if (ret_jsonobject.has(KEY_NAME_IMAGEURL)) {
	    			item.setImageUrl(ret_jsonobject.getString(KEY_NAME_IMAGEURL));
    			}

    			if (ret_jsonobject.has(KEY_NAME_PRODUCT_ID)) {
	    			item.setProductId(ret_jsonobject.getString(KEY_NAME_PRODUCT_ID));
    			}

    			itemList.add(item);
    		}

    	} catch (JSONException e) {
    		SnwLogUtils.e(TAG, e.getMessage());
    		SnwLogUtils.e(TAG, "invalid json string for items => " + itemsJson);
    		itemList = null;
    	}

    	return itemList;
	}

	public static String convertErrorToJson(SnwError error)
	{
		String ret = "";
		// Three outcomes: "" for a null error, null if re-parsing fails, otherwise a JSON object,
		// which is "{}" when code and detail are both empty.
		if (error == null) {
			return ret;
		}

		StringBuilder json = new StringBuilder();
		json.append("{");
		boolean errorCodeFlg = false;

		String errorCode = error.getCode();
		if (!isEmpty(errorCode)) {
			// JSONObject.quote escapes the value so the built text stays valid JSON.
			json.append("\"").append("errorCode").append("\":").append(JSONObject.quote(errorCode));
			errorCodeFlg = true;
		}
		String errorMsg = error.getDetail();
		if (!isEmpty(errorMsg)) {
			if (errorCodeFlg) {
				json.append(",");
			}
			json.append("\"").append("errorMsg").append("\":")
					.append(JSONObject.quote(errorMsg));
		}
		json.append("}");

		try {
			// Re-parsing checks the hand-built text, and the output key order follows
			// JSONObject.toString rather than build order.
			JSONObject retJsonObj = new JSONObject(json.toString());
			ret = retJsonObj.toString();
		} catch (JSONException je) {
			SnwLogUtils.e(TAG, String.format("Unknown error occured. For converting \"%s\" to JSON.", json));
			ret = null;
		}

		return ret;
	}

	public static String convertErrorMessageToJson(Message msg)
	{
		String ret = "";
		if (msg == null) {
			return ret;
		}

		Object obj = msg.obj;
		if (obj == null) {
			return ret;
		}
		// Returns "" when the message, its obj, or a non-SnwError obj is given.
		if (!(obj instanceof SnwError)) {
			return ret;
		}

		SnwError error = (SnwError)obj;
		ret = convertErrorToJson(error);
		return ret;
	}

	public static String convertUserInfoToJson(SnwUserInfoDto userInfo)
	{
		StringBuilder json = new StringBuilder();
		// Values go straight between quotes and are not re-parsed; grade "1" and pfId "abc" give
		// {"grade":"1","pfId":"abc"}.
		json.append("{")
			.append("\"grade\":\"")
			.append(userInfo.getGrade())
			.append("\",")
			.append("\"pfId\":\"")
			.append(userInfo.getPfId())
			.append("\"}");

		return json.toString();
	}

	public static String convertResponseListToJson(SnwResponseListDto response)
	{
		String ret = "";
		if (null == response) {
			return ret;
		}

		StringBuilder json = new StringBuilder();
		json.append("{");
		// Numbers are appended as bare literals; re-parsing below also removes the " : " spacing.
		json.append("\"").append(KEY_NAME_STARTINDEX).append("\" : ").append(response.getStartIndex()).append(",");
		json.append(convertResponseEntryToJson(response.getEntry()));
		json.append(",\"").append(KEY_NAME_ITEMSPERPAGE).append("\":").append(response.getItemsPerPage()).append(",");
		json.append("\"").append(KEY_NAME_TOTALRESULTS).append("\":").append(response.getTotalResults());
		json.append("}");

		try {
			JSONObject retJsonObj = new JSONObject(json.toString());
			ret = retJsonObj.toString();
		} catch (JSONException je) {
			SnwLogUtils.e(TAG, String.format("Unknown error occured. For converting \"%s\" to JSON.", json));
			ret = null;
		}
		return ret;
	}

	public static String convertResponseMapAndListToJson(SnwResponseMapAndEntryListDto response)
	{
		String ret = "";
		if (null == response) {
			return ret;
		}

		Map<String, String> resultMap = response.getResultMap();

		StringBuilder json = new StringBuilder();
		json.append("{");
		// Map values are appended unquoted, so they must already be JSON literals such as "1"; a
		// missing key appends null.
		json.append("\"").append(KEY_NAME_STARTINDEX).append("\" : ").append(resultMap.get(KEY_NAME_STARTINDEX)).append(",");
		json.append(convertResponseEntryToJson(response.getEntry()));
		json.append(",\"").append(KEY_NAME_ITEMSPERPAGE).append("\":").append(resultMap.get(KEY_NAME_ITEMSPERPAGE)).append(",");
		json.append("\"").append(KEY_NAME_TOTALRESULTS).append("\":").append(resultMap.get(KEY_NAME_TOTALRESULTS));
		json.append("}");

		try {
			JSONObject retJsonObj = new JSONObject(json.toString());
			ret = retJsonObj.toString();
		} catch (JSONException je) {
			SnwLogUtils.e(TAG, String.format("Unknown error occured. For converting \"%s\" to JSON.", json));
			ret = null;
		}
		return ret;
	}

	/**
	 * Returns only a "entry":[...] fragment, meant to sit between commas inside an object; an
	 * empty list gives "entry":[].
	 */
	private static String convertResponseEntryToJson(List<Map<String, String>> responseEntry)
	{
		StringBuilder json = new StringBuilder();
		json.append("\"entry\":[");
		boolean isFirstElement = true;
		boolean isFirstEntry;
		for (Map<String, String> map : responseEntry) {
			if (!isFirstElement) {
				json.append(",");
			} else {
				isFirstElement = false;
			}

			json.append("{");
			isFirstEntry = true;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (!isFirstEntry) {
					json.append(",");
				} else {
					isFirstEntry = false;
				}
				// Every value is written as a JSON string; a null value becomes the text "null".
				json.append(JSONObject.quote(entry.getKey())).append(":").append(JSONObject.quote(String.valueOf(entry.getValue())));
			}
			json.append("}");
		}
		json.append("]");
		return json.toString();
	}

	public static String createResponseJson(String listenerKey, String res)
	{
		StringBuilder json = new StringBuilder();
		json.append("{");
		// listenerKey goes in unescaped, while res is inserted as raw JSON: ("k1", "{\"a\":1}")
		// gives {"listenerKey":"k1","response":{"a":1}}, and a null res leaves out the response
		// field.
		json.append(String.format("\"listenerKey\":\"%s\"", listenerKey));
		if (null != res) {
			json.append(String.format(",\"response\":%s", res));
		}
		json.append("}");
		return json.toString();
	}
}
