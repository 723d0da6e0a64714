/*
 * Reads cid, section and an optional keyword from a document response's top-level object. parse
 * must run first, and a missing keyword gives "" instead of an exception.
 */
package app.torvilix;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultInfoParser {
	
	private JSONObject root;
	
	public void parse(String data) throws JSONException {
		root = new JSONObject(data);
	}
	
	public String getCid() throws JSONException {
		return root.getString("cid");
	}

	public String getKeyword() throws JSONException {
		if (root.has("keyword")) {
			return root.getString("keyword");
		}
		return "";
	}

	public String getSection() throws JSONException {
		return root.getString("section");
	}
}
