/*
 * Turns HTTP response bodies given as JSON text into the SDK's result shapes: a raw JSONObject, a
 * flat string map, a paged list DTO, or a DTO holding both a top-level map and an entry list. Each
 * method except parseBodyJson flattens objects through SnwHelpers.json2Item and arrays through
 * jsonArray2list. Each method logs its result through SnwLogUtils.d. Any JSONException is rethrown
 * as the unchecked SnwException, with the raw body in its message. The class holds no state and
 * cannot be instantiated.
 */
package jp.renlarix.platform.android.api.common;

import java.util.List;
import java.util.Map;

import jp.renlarix.platform.android.api.dto.SnwResponseListDto;
import jp.renlarix.platform.android.api.dto.SnwResponseMapAndEntryListDto;
import jp.renlarix.platform.android.common.SnwHelpers;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.exception.SnwException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SnwResponseParser {
	
	private SnwResponseParser() {}
	
	/**
	 * A null body returns null instead of throwing; any other body must be JSON object text, so an
	 * array or malformed text ends in SnwException.
	 */
	public static JSONObject parseBodyJson(String body) {
		
		JSONObject cpn = null;
		if (body == null) {
			return cpn;
		}
		
		try {
			cpn = new JSONObject(body);
			SnwLogUtils.d(cpn.toString());
			return cpn;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SnwException(9999, 000, "json error = " + body, e);
		}
	}
	
	/**
	 * No null check on body here. When resultsKey is given, the value under it must be an object:
	 * {"user":{"id":"1"}} with key "user" yields {id=1}. A missing key or a non-object value ends
	 * in SnwException.
	 */
	public static Map<String, String> parseBodyItem(String body, String resultsKey) {
		try {
			JSONObject cpn = new JSONObject(body);
			if (null != resultsKey) cpn = cpn.getJSONObject(resultsKey);
			Map<String,String> item = SnwHelpers.json2Item(cpn);
			SnwLogUtils.d(item.toString());
			return item;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SnwException(9999, 000, "json error = " + body, e);
		}
	}
	
	/**
	 * resultsKey must name an array of objects; each element is flattened to a string map, in
	 * array order.
	 */
	public static SnwResponseListDto parseBodyList(String body, String resultsKey) {
		try {
			JSONObject cpn = new JSONObject(body);
			JSONArray jlist = cpn.getJSONArray(resultsKey);
			List<Map<String,String>> list = SnwHelpers.jsonArray2list(jlist);
			SnwLogUtils.d(list.toString());

			SnwResponseListDto ret = new SnwResponseListDto();
			ret.setEntry(list);

			// Without a usable totalResults the list counts as the whole result, so 3 entries give
			// totalResults 3, and startIndex and itemsPerPage keep whatever the DTO holds.
			if(!cpn.has("totalResults")
				|| cpn.isNull("totalResults")) {
				ret.setTotalResults(list.size());
				return ret;
			}
			
			// Once totalResults is present, startIndex and itemsPerPage are required too; a
			// missing one makes getInt throw, ending in SnwException rather than a partial DTO.
			ret.setStartIndex(cpn.getInt("startIndex"));
			ret.setTotalResults(cpn.getInt("totalResults"));
			ret.setItemsPerPage(cpn.getInt("itemsPerPage"));
			
			return ret;

		} catch (JSONException e) {
			e.printStackTrace();
			throw new SnwException(9999, 000, "json error = " + body, e);
		}
	}
	
	/**
	 * The result map is built from every top-level member of the body, and the entry list from the
	 * array under resultsKey.
	 */
	public static SnwResponseMapAndEntryListDto parseBodyMapAndEntrylist(String body, String resultsKey) {
		try {
			
			SnwResponseMapAndEntryListDto ret = new SnwResponseMapAndEntryListDto();
			
			JSONObject cpn = new JSONObject(body);
			Map<String,String> item = SnwHelpers.json2Item(cpn);
			ret.setResultMap(item);
			SnwLogUtils.d(item.toString());

			cpn = new JSONObject(body);
			JSONArray jlist = new JSONArray();
			// A null resultsKey gives an empty entry list rather than null; a key that is missing
			// or not an array ends in SnwException.
			if (resultsKey != null) jlist = cpn.getJSONArray(resultsKey);
			List<Map<String,String>> list = SnwHelpers.jsonArray2list(jlist);
			SnwLogUtils.d(list.toString());
			ret.setEntry(list);
			return ret;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SnwException(9999, 000, "json error = " + body, e);
		}
	}

}
