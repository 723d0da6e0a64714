/*
 * Talks to the cloud dictionary server through one HttpRequest2 client, using the cookie handling
 * inherited from CookieSession. Each public request builds headers with buildHeaders(token), sends
 * the call through CloudHttpHelper.executeRequest, hands the response headers to
 * parseSessionCookie, then parses the JSON body into a result object. The three sync requests
 * share one shape: a non-zero code from the helper is returned as is, 26 means no Expires header,
 * 27 means the body did not parse, and 0 carries the parsed Expires date with the data.
 */
package app.cloud.dic;

import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

import quatetix.FeedItem;
import quatetix.SyncJob;
import quatetix.SyncResponse;
import quatetix.SyncRetry;

import cloud.garrobex.CloudUtils;
import cloud.garrobex.CookieSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * クラウドディックリクエスト
 */
public class CloudDicRequest extends CookieSession {
    /**
     * Client every request in this object is sent through; fixed at construction.
     */
    private HttpRequest2 service;

    public CloudDicRequest(HttpRequest2 service) {
        this.service = service;
    }

    /**
     * Builds {"categories": [...], "lastdatetime": "yyyyMMddHHmm"} indented by 4 spaces, with the
     * date formatted in the default time zone; a lastDateTime of 0 leaves the date key out. The
     * Boolean status is false, with an empty body, only when JSON building throws. A non-String
     * element in categories throws ClassCastException, which is not caught.
     */
    private ApiResult buildUpdateRequestBody(ArrayList categories, long lastDateTime) {
        JSONObject jsonObject = new JSONObject();
        JSONArray categoryArray = new JSONArray();
        boolean succeeded = false;
        String body;
        try {
            jsonObject.put("categories", categoryArray);
            for (String category : (ArrayList<String>) categories) {
                categoryArray.put(category);
            }
            if (lastDateTime != 0) {
                jsonObject.put("lastdatetime", new SimpleDateFormat("yyyyMMddHHmm").format(new Date(lastDateTime)));
            }
            body = jsonObject.toString(4);
            succeeded = true;
        } catch (JSONException unused) {
            body = "";
        }
        return new ApiResult(succeeded, body);
    }

    /**
     * Returns null for an empty body or any missing or mistyped key; otherwise the status is the
     * "premium" flag and the value an ArrayList of FeedItem, one per entry of "list", each needing
     * datetime, title, body and url strings.
     */
    private ApiResult parseUpdateResponse(String response) {
        if (response.length() == 0) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean premium = jsonObject.getBoolean("premium");
            JSONArray itemArray = jsonObject.getJSONArray("list");
            int length = itemArray.length();
            ArrayList items = new ArrayList();
            for (int i = 0; i < length; i++) {
                JSONObject item = itemArray.getJSONObject(i);
                String datetime = item.getString("datetime");
                String title = item.getString("title");
                String body = item.getString("body");
                String url = item.getString("url");
                items.add(new FeedItem(datetime, title, body, url));
            }
            return new ApiResult(premium, items);
        } catch (JSONException unused) {
            return null;
        }
    }

    public SyncRetry fetchControlInfo(String token) {
        return requestControlInfo(token, "/api/get_controlinfo");
    }

    public HttpRequest2 getService() {
        return this.service;
    }

    public SyncResponse fetchImages(String token) {
        return requestImages(token, "/api/get_images");
    }

    /**
     * Result codes: 1 when the body could not be built, any non-zero code from CloudHttpHelper, 26
     * without an Expires header, 27 when the body does not parse, else 0 with the expiry, premium
     * flag and feed items. Sent with method 2 and type 3.
     */
    public SyncJob requestUpdateInfo(String token, ArrayList categories, long lastDateTime) {
        ApiResult buildUpdateRequestBody = buildUpdateRequestBody(categories, lastDateTime);
        if (!((Boolean) buildUpdateRequestBody.status).booleanValue()) {
            return new SyncJob(1);
        }
        String body = (String) buildUpdateRequestBody.value;
        ApiResult executeRequest = CloudHttpHelper.executeRequest(this.service, buildHeaders(token), body, "/api/get_updateinfo", 2, 3);
        int intValue = ((Integer) executeRequest.status).intValue();
        if (intValue != 0) {
            return new SyncJob(intValue);
        }
        HttpResponseData httpResponseData = (HttpResponseData) executeRequest.value;
        ArrayList headers = httpResponseData.getHeaders();
        // Cookies are taken before the Expires and body checks, so a session set by the server is
        // kept even when those later steps fail.
        parseSessionCookie(headers);
        // Flag 2 is Pattern.CASE_INSENSITIVE, so "expires:" or "EXPIRES:" header lines match too;
        // the group captures everything after the colon and space.
        ApiResult matchLines = CloudUtils.matchLines(headers, Pattern.compile("^Expires: (.*)$", 2));
        if (!((Boolean) matchLines.status).booleanValue()) {
            return new SyncJob(26);
        }
        long parseHttpDate = CloudUtils.parseHttpDate((String) matchLines.value);
        ApiResult parseUpdateResponse = parseUpdateResponse(((HttpResponseData) executeRequest.value).getBody());
        if (parseUpdateResponse != null) {
            return new SyncJob(0, parseHttpDate, ((Boolean) parseUpdateResponse.status).booleanValue(), (List<FeedItem>) parseUpdateResponse.value);
        }
        return new SyncJob(27);
    }

    /**
     * Search body without a trigger, so the "trigger" key is left out entirely.
     */
    protected ApiResult buildSearchRequest(String yomi, int matchType, int uiType, int size, boolean dakuten, ArrayList categories, String area, boolean comment) {
        return buildSearchRequestBody(yomi, null, matchType, uiType, size, dakuten, categories, area, comment);
    }

    /**
     * Each search field is wrapped in a one-element array, while area and comment are plain
     * values. Example: yomi "abc", matchType 1, uiType 0, size 10, dakuten true, categories ["x"],
     * area "0" and comment false give yomi ["abc"], matching ["MATCHING_TOTAL"], uitype [0], size
     * [10], dakuten [true], categories ["x"], comment false, and no area key.
     */
    protected ApiResult buildSearchRequestBody(String yomi, String trigger, int matchType, int uiType, int size, boolean dakuten, ArrayList categories, String area, boolean comment) {
        String body = "";
        boolean succeeded;
        JSONObject jsonObject = new JSONObject();
        JSONArray yomiArray = new JSONArray();
        JSONArray triggerArray = trigger != null ? new JSONArray() : null;
        JSONArray matchingArray = new JSONArray();
        JSONArray uiTypeArray = new JSONArray();
        JSONArray sizeArray = new JSONArray();
        JSONArray dakutenArray = new JSONArray();
        JSONArray categoryArray = new JSONArray();
        try {
            jsonObject.put("yomi", yomiArray);
            yomiArray.put(yomi);
            if (triggerArray != null) {
                jsonObject.put("trigger", triggerArray);
                triggerArray.put(trigger);
            }
            jsonObject.put("matching", matchingArray);
            // Set before the match-type branch, so a type outside 0 to 3 still succeeds and leaves
            // "matching" as an empty array; only a JSONException turns it false, with the body
            // left empty.
            succeeded = true;
            if (matchType == 0) {
                matchingArray.put("MATCHING_FORWARD");
            } else if (matchType == 1) {
                matchingArray.put("MATCHING_TOTAL");
            } else if (matchType == 2) {
                matchingArray.put("MATCHING_BACKWARD");
            } else if (matchType == 3) {
                matchingArray.put("MATCHING_PARTIAL");
            }
            jsonObject.put("uitype", uiTypeArray);
            uiTypeArray.put(uiType);
            jsonObject.put("size", sizeArray);
            sizeArray.put(size);
            jsonObject.put("dakuten", dakutenArray);
            dakutenArray.put(dakuten);
            jsonObject.put("categories", categoryArray);
            for (String category : (ArrayList<String>) categories) {
                categoryArray.put(category);
            }
            // Area "0" is left out of the body; a null area throws NullPointerException here,
            // outside the JSONException catch.
            if (!area.equals("0")) {
                jsonObject.put("area", area);
            }
            jsonObject.put("comment", comment);
            body = jsonObject.toString(4);
        } catch (JSONException unused) {
            succeeded = false;
        }
        return new ApiResult(succeeded, body);
    }

    /**
     * Orders category names by their position in the caller's requested list; names not in the
     * list sort after all listed ones and compare equal to each other. Example: requested [B, A]
     * and entry "A/C/B" give indices 1, -1 and 0, so the sorted result is B, A, C.
     */
    private static final class SortByCategoryComparator implements Comparator<String> {
        private ArrayList<String> categories;

        private SortByCategoryComparator(ArrayList<String> categories) {
            this.categories = categories;
        }

        /**
         * indexOf uses the first match, so a duplicated requested name ranks by its earliest
         * position; each comparison is a linear scan of the list.
         */
        public int compareByIndex(String first, String second) {
            int indexOf = this.categories.indexOf(first);
            int indexOf2 = this.categories.indexOf(second);
            if (indexOf == -1 && indexOf2 == -1) {
                return 0;
            }
            if (indexOf == -1) {
                return 1;
            }
            if (indexOf2 == -1) {
                return -1;
            }
            return indexOf - indexOf2;
        }

        @Override // java.util.Comparator
        public int compare(String first, String second) {
            return compareByIndex(first, second);
        }
    }

    /**
     * Same flow as requestUpdateInfo but with an empty body, method 1 and type 4; on success it
     * carries the expiry, the premium flag and the auto delay time.
     */
    public SyncRetry requestControlInfo(String token, String path) {
        ApiResult executeRequest = CloudHttpHelper.executeRequest(this.service, buildHeaders(token), "", path, 1, 4);
        Integer num = (Integer) executeRequest.status;
        if (num.intValue() != 0) {
            return new SyncRetry(num.intValue());
        }
        HttpResponseData httpResponseData = (HttpResponseData) executeRequest.value;
        ArrayList headers = httpResponseData.getHeaders();
        parseSessionCookie(headers);
        ApiResult matchLines = CloudUtils.matchLines(headers, Pattern.compile("^Expires: (.*)$", 2));
        if (!((Boolean) matchLines.status).booleanValue()) {
            return new SyncRetry(26);
        }
        long parseHttpDate = CloudUtils.parseHttpDate((String) matchLines.value);
        ApiResult parseControlInfo = parseControlInfo(((HttpResponseData) executeRequest.value).getBody());
        if (parseControlInfo != null) {
            return new SyncRetry(0, parseHttpDate, ((Boolean) parseControlInfo.status).booleanValue(), ((Long) parseControlInfo.value).longValue());
        }
        return new SyncRetry(27);
    }

    /**
     * Null for an empty body or when "premium" (boolean) or "auto_delay_time_android" (long) is
     * missing or mistyped; the status is the premium flag and the value is the delay as a Long.
     */
    protected ApiResult parseControlInfo(String response) {
        if (response.length() == 0) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean premium = jsonObject.getBoolean("premium");
            return new ApiResult(premium, Long.valueOf(jsonObject.getLong("auto_delay_time_android")));
        } catch (JSONException unused) {
            return null;
        }
    }

    /**
     * Same flow with an empty body, method 1 and type 2; on success the SyncResponse holds the
     * expiry and a ResultCode with the image update time and URL.
     */
    public SyncResponse requestImages(String token, String path) {
        ApiResult executeRequest = CloudHttpHelper.executeRequest(this.service, buildHeaders(token), "", path, 1, 2);
        Integer num = (Integer) executeRequest.status;
        if (num.intValue() != 0) {
            return new SyncResponse(num.intValue());
        }
        HttpResponseData httpResponseData = (HttpResponseData) executeRequest.value;
        ArrayList headers = httpResponseData.getHeaders();
        parseSessionCookie(headers);
        ApiResult matchLines = CloudUtils.matchLines(headers, Pattern.compile("^Expires: (.*)$", 2));
        if (!((Boolean) matchLines.status).booleanValue()) {
            return new SyncResponse(26);
        }
        long parseHttpDate = CloudUtils.parseHttpDate((String) matchLines.value);
        ResultCode parseImageInfo = parseImageInfo(((HttpResponseData) executeRequest.value).getBody());
        if (parseImageInfo != null) {
            return new SyncResponse(0, parseHttpDate, parseImageInfo);
        }
        return new SyncResponse(27);
    }

    /**
     * Null for an empty body or when the int "updatetime" or the string "url" is missing or
     * mistyped.
     */
    protected ResultCode parseImageInfo(String response) {
        if (response.length() == 0) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            int updateTime = jsonObject.getInt("updatetime");
            String url = jsonObject.getString("url");
            return new ResultCode(updateTime, url);
        } catch (JSONException unused) {
            return null;
        }
    }

    /**
     * Only the first element of "result" is read; an empty body, an empty "result" array or any
     * missing key gives status FALSE with no value. Status "NOT_FOUND" gives TRUE with a
     * SearchResult of 0 hits and an empty list; otherwise it uses hit_size, res_size and one
     * DictionaryEntry per element of "list".
     */
    protected ApiResult parseSearchResponse(String response, ArrayList categories) {
        if (response.length() == 0) {
            return new ApiResult(Boolean.FALSE, null);
        }
        try {
            JSONArray resultArray = new JSONObject(response).getJSONArray("result");
            JSONObject result = resultArray.getJSONObject(0);
            if (result.getString("status").equals("NOT_FOUND")) {
                return new ApiResult(Boolean.TRUE, new SearchResult(0, 0, new ArrayList()));
            }
            int hitSize = result.getInt("hit_size");
            int resultSize = result.getInt("res_size");
            JSONArray entryArray = result.getJSONArray("list");
            int length = entryArray.length();
            ArrayList entries = new ArrayList();
            SortByCategoryComparator sortByCategoryComparator = null;
            for (int i = 0; i < length; i++) {
                JSONObject entry = entryArray.getJSONObject(i);
                int id = entry.getInt("id");
                String yomi = entry.getString("yomi");
                String hyoki = entry.getString("hyoki");
                String hinsi = entry.getString("hinsi");
                String categoryText = entry.getString("categories");
                String torvilix = entry.getString("torvilix");
                // A missing comment becomes "", which split turns into a one-element array holding
                // "" rather than an empty array.
                String comment = entry.has("comment") ? entry.getString("comment") : "";
                // Slash-separated fields become arrays. Categories are reordered next, while
                // torvilix and comment keep server order.
                String[] categoryList = categoryText.split("/");
                String[] torvilixList = torvilix.split("/");
                String[] commentList = comment.split("/");
                // Made once, on the first entry, and reused for every later entry of the same
                // response.
                if (sortByCategoryComparator == null) {
                    sortByCategoryComparator = new SortByCategoryComparator(categories);
                }
                // 指定されたカテゴリの並び順に合わせる
                Arrays.sort(categoryList, sortByCategoryComparator);
                entries.add(new DictionaryEntry(id, yomi, hyoki, hinsi, categoryList, torvilixList, commentList));
            }
            return new ApiResult(Boolean.TRUE, new SearchResult(hitSize, resultSize, entries));
        } catch (JSONException unused) {
            return new ApiResult(Boolean.FALSE, null);
        }
    }

    /**
     * Returns status 1 with no value when the body cannot be built, the helper's non-zero code as
     * an Integer, 27 when the body does not parse, or 0 with a SearchResult. Sent with method 2
     * and type 0.
     */
    public ApiResult searchDictionary(String token, String yomi, int matchType, int uiType, int size, boolean dakuten, ArrayList categories, String area, boolean comment) {
        ApiResult buildSearchRequest = buildSearchRequest(yomi, matchType, uiType, size, dakuten, categories, area, comment);
        if (!((Boolean) buildSearchRequest.status).booleanValue()) {
            return new ApiResult(1, null);
        }
        String body = (String) buildSearchRequest.value;
        ApiResult executeRequest = CloudHttpHelper.executeRequest(this.service, buildHeaders(token), body, "/dic/search", 2, 0);
        // Runs before the status check; the helper's value is always an HttpResponseData object,
        // even on failure, so the cookie step never gets a null response.
        parseSessionCookie(((HttpResponseData) executeRequest.value).getHeaders());
        int intValue = ((Integer) executeRequest.status).intValue();
        if (intValue != 0) {
            return new ApiResult(Integer.valueOf(intValue), null);
        }
        ApiResult parseSearchResponse = parseSearchResponse(((HttpResponseData) executeRequest.value).getBody(), categories);
        if (((Boolean) parseSearchResponse.status).booleanValue()) {
            return new ApiResult(0, (SearchResult) parseSearchResponse.value);
        }
        return new ApiResult(27, null);
    }
}
