/*
 * Answers the search, paging, lookup and document calls from dictionaries held in memory: each
 * search that finds hits in a dictionary stores them as a new handle "hN", which /api/items then
 * pages through ten at a time, and every hit id "DIC/N" indexes that dictionary's entry list.
 */
package stubs.torvilix;

import com.sun.net.httpserver.HttpExchange;
import stubs.LocalServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the dictionary search server (not the real service), on 127.0.0.1, for the calls
 * the app makes without a licence check. It answers from the entries added to it: POST /api/search
 * ({"dics","matching","key"}) gives per dictionary a search status and a result handle; POST
 * /api/items ({"data": handle, "index": page}) a page of hits with document URLs; POST /api/ref
 * ({"data","item","ref": entry id}) one entry; GET /doc/DIC/N the entry's document
 * ({"cid","keyword","section"}). While down, every call answers 503.
 */
public final class SearchServer extends LocalServer {
    private static final int PAGE_SIZE = 10;

    private final Map<String, List<String[]>> dics = new LinkedHashMap<>();
    private final List<List<String>> handles = new ArrayList<>();
    private volatile boolean down;

    /** Adds an entry (headword and its XHTML body) to a dictionary. */
    public void add(String dic, String title, String section) {
        dics.computeIfAbsent(dic, k -> new ArrayList<>()).add(new String[]{title, section});
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** "http://127.0.0.1:PORT", the value for the app's search server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = read(ex.getRequestBody());
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        try {
            String answer = down ? null : answer(path, body);
            send(ex, down ? 503 : answer == null ? 404 : 200,
                    answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, new byte[0]);
        }
    }

    private synchronized String answer(String path, String body) throws JSONException {
        if (path.equals("/api/search")) {
            JSONObject req = new JSONObject(body);
            String key = req.getString("key");
            boolean total = "MATCHING_TOTAL".equals(req.getString("matching"));
            JSONArray asked = req.getJSONArray("dics");
            JSONObject res = new JSONObject();
            for (int i = 0; i < asked.length(); i++) {
                String dic = asked.getString(i);
                List<String> hits = new ArrayList<>();
                List<String[]> entries = dics.get(dic);
                for (int n = 0; entries != null && n < entries.size(); n++) {
                    String title = entries.get(n)[0];
                    if (total ? title.equals(key) : title.contains(key)) {
                        hits.add(dic + "/" + n);
                    }
                }
                JSONObject r = new JSONObject().put("result", entries == null ? "NOT_FOUND" : "OK").put("code", 0)
                        .put("search_status", hits.isEmpty() ? "NOT_FOUND" : "OK");
                if (!hits.isEmpty()) {
                    handles.add(hits);
                    r.put("page", new JSONObject().put("data", "h" + (handles.size() - 1)));
                }
                res.put(dic, r);
            }
            return res.toString();
        }
        if (path.equals("/api/items")) {
            JSONObject req = new JSONObject(body);
            int h = Integer.parseInt(req.getString("data").substring(1));
            if (h >= handles.size()) {
                return null;
            }
            List<String> hits = handles.get(h);
            int first = req.getInt("index") * PAGE_SIZE;
            JSONArray items = new JSONArray();
            for (int i = first; i < Math.min(first + PAGE_SIZE, hits.size()); i++) {
                items.put(item(hits.get(i)));
            }
            return new JSONObject().put("static_baseurl", getUrl() + "/static/")
                    .put("page", new JSONObject().put("current", first).put("total", hits.size()).put("size", PAGE_SIZE))
                    .put("items", items).toString();
        }
        if (path.equals("/api/ref")) {
            String id = new JSONObject(body).getString("ref");
            return entry(id) == null ? null
                    : new JSONObject().put("static_baseurl", getUrl() + "/static/").put("item", item(id)).toString();
        }
        if (path.startsWith("/doc/")) {
            String id = path.substring(5);
            String[] e = entry(id);
            return e == null ? null
                    : new JSONObject().put("cid", id).put("keyword", e[0]).put("section", e[1]).toString();
        }
        return null;
    }

    private JSONObject item(String id) throws JSONException {
        return new JSONObject().put("id", id).put("title", new JSONArray().put(entry(id)[0]))
                .put("url", getUrl() + "/doc/" + id);
    }

    /** The entry "DIC/N", or null. */
    private String[] entry(String id) {
        int slash = id.lastIndexOf('/');
        List<String[]> entries = slash < 0 ? null : dics.get(id.substring(0, slash));
        try {
            return entries == null ? null : entries.get(Integer.parseInt(id.substring(slash + 1)));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
