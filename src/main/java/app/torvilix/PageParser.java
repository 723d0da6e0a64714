/*
 * Reads a paged listing response. parse keeps the root, its "page" object for the paging counters
 * and its "items" array, and the getters taking an index look into that array. Values are read
 * from the JSON on each call, so every getter must follow parse. An index outside 0 to
 * getCount()-1 throws JSONException.
 */
package app.torvilix;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PageParser {
	
	private JSONObject root;
	private JSONObject page;
	private JSONArray items;
	
	public void parse(String data) throws JSONException {
		root = new JSONObject(data);
		page = root.getJSONObject("page");
		items = root.getJSONArray("items");
	}
	
	public String getBaseUrl() throws JSONException {
		return root.getString("static_baseurl");
	}
	
	public int getCurrentPage() throws JSONException {
		return page.getInt("current");
	}
	
	/**
	 * The index must be below getCount(), or the lookup throws JSONException.
	 */
	public String getId(int index) throws JSONException {
		return items.getJSONObject(index).getString("id");
	}
	
	public int getCount() {
		return items.length();
	}
	
	/**
	 * The local page here is the item at index, not the "page" field. A missing "ref" gives an empty
	 * map.
	 */
	public Map getRefs(int index) throws JSONException {
		Map map = new HashMap();
		JSONObject page = items.getJSONObject(index);
		if (page.has("ref")) {
			JSONObject data = page.getJSONObject("ref");
			for (Iterator it = data.keys(); it.hasNext(); ) {
				String key = (String)it.next();
				map.put(key, data.getString(key));
			}
		}
		return new HashMap(map);
	}
	
	public int getSize() throws JSONException {
		return page.getInt("size");
	}
	
	public String getTitle(int index) throws JSONException {
		// Pieces of the title array are concatenated with no separator, so ["ab","c"] gives "abc".
		String item = "";
		JSONArray list = items.getJSONObject(index).getJSONArray("title");
		for (int j = 0; j < list.length(); j++) {
			item += list.getString(j);
		}
		return new String(item);
	}
	
	/**
	 * Total hit count; searchHtmlPage reads it with getCurrentPage and getSize to build the paging
	 * footer.
	 */
	public int getTotal() throws JSONException {
		return page.getInt("total");
	}

	public String getUrl(int index) throws JSONException {
		String url = items.getJSONObject(index).getString("url");
		return new String(url);
	}
}
