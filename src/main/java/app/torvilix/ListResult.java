/*
 * Immutable pair of a code and a list; fetchTorvilixList stores a null list when the index request
 * fails.
 */
package app.torvilix;

import java.util.ArrayList;

public final class ListResult {
	private final int code;
	private final ArrayList list;

	ListResult(int code, ArrayList list) {
		this.code = code;
		this.list = list;
	}
	
	public ArrayList getList() {
		return list;
	}
	
	public int getCode() {
		return code;
	}
}
