/*
 * Pairs a map of top-level string values with a list of entry maps; both are plain fields, read
 * and written through accessors, and stay null until set.
 */
package jp.renlarix.platform.android.api.dto;

import java.util.List;
import java.util.Map;

/**
 * トップレベルの値とエントリー一覧。
 */
public class SnwResponseMapAndEntryListDto {

	private Map<String, String> resultMap;
	private List<Map<String, String>> entry;

	public Map<String, String> getResultMap() {
		return resultMap;
	}

	public void setResultMap(Map<String, String> resultMap) {
		this.resultMap = resultMap;
	}

	public List<Map<String, String>> getEntry() {
		return entry;
	}

	public void setEntry(List<Map<String, String>> entry) {
		this.entry = entry;
	}
}
