/*
 * Holds one page of entries, each a string-to-string map, together with paging numbers: the start
 * index, the total result count and the items per page. Fields are filled through setters, so the
 * ints read 0 and the list reads null until set.
 */
package jp.renlarix.platform.android.api.dto;

import java.util.List;
import java.util.Map;

/**
 * エントリー一覧とページング情報。
 */
public class SnwResponseListDto {

	private List<Map<String, String>> entry;
	private int startIndex;
	private int totalResults;
	private int itemsPerPage;

	public List<Map<String, String>> getEntry() {
		return entry;
	}

	public void setEntry(List<Map<String, String>> entry) {
		this.entry = entry;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	public int getItemsPerPage() {
		return itemsPerPage;
	}

	public void setItemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}
}
