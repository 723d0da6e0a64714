/*
 * Parses a search status response keyed by the requested names. parse collects the object for each
 * key, and isOk checks its result and code. getSearchStatus reports search_status and, when that
 * is OK, caches the nested page for getData. getData therefore returns "" unless getSearchStatus
 * ran for that key first.
 */
package app.torvilix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusResponse {
	
	private JSONObject root;
	private HashMap items;
	private HashMap pages;
	
	public void parse(String data, ArrayList list) throws JSONException {
		root = new JSONObject(data);		
		items = new HashMap();
		pages = new HashMap();
		for (Iterator it = list.iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			// Every key in list must be present in the response as an object, or parse throws
			// JSONException.
			items.put(key, root.getJSONObject(key));
		}
	}
	
	public String getData(String key) throws JSONException {
		if (pages.containsKey(key)) {
			return ((JSONObject)pages.get(key)).getString("data");
		}
		return "";
	}

	public boolean isOk(String key) throws JSONException {
		return ((JSONObject)items.get(key)).getString("result").equals("OK") && ((JSONObject)items.get(key)).getInt("code") == 0;
	}
	
	public String getSearchStatus(String key) throws JSONException {
		if (((JSONObject)items.get(key)).getString("search_status").equals("OK")) {
			pages.put(key, ((JSONObject)items.get(key)).getJSONObject("page"));
		}
		return ((JSONObject)items.get(key)).getString("search_status");
	}
}
