/*
 * Reads one item response. parse stores the JSON root and its "item" object, and every getter
 * reads from those two, so parse must run first and a later parse replaces what the getters see.
 * Missing required keys throw JSONException.
 */
package app.torvilix;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItemParser {

	private JSONObject root;
	private JSONObject page; 

	public void parse(String data) throws JSONException {
		root = new JSONObject(data);
		page = root.getJSONObject("item");
	}
	
	public String getBaseUrl() throws JSONException {
		return root.getString("static_baseurl");
	}
	
	public Map getRefs() throws JSONException {
		Map map = new HashMap();
		if (page.has("ref")) {
			JSONObject data = page.getJSONObject("ref");
			for (Iterator it = data.keys(); it.hasNext(); ) {
				String key = (String)it.next();
				map.put(key, data.getString(key));
			}
		}
		return new HashMap(map);
	}
	
	public String getTitle() throws JSONException {
		// The title arrives as an array of string pieces joined in order with no separator, and an
		// empty array yields "".
		String item = "";
		JSONArray list = page.getJSONArray("title");
		for (int i = 0; i < list.length(); i++) {
			item += list.getString(i);
		}
		return new String(item);
	}
	
	public String getUrl() throws JSONException {
		String url = page.getString("url");
		return new String(url);
	}
}
