/*
 * Holds one page of search items with its page offset and total count; searchPartial leaves total
 * at -1 if parsing fails early.
 */
package app.torvilix;

import java.util.ArrayList;

public final class PageResult {
	private final int currentPage;
	private final int total;	
	private final ArrayList results;

	PageResult(int currentPage, int total, ArrayList results) {
		this.currentPage = currentPage;
		this.total = total;		
		this.results = results;
	}
	
	public int getTotal() {
		return total;
	}
	
	public ArrayList getResults() {
		return results;
	}
}
