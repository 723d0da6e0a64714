/*
 * Fetches the list of available dictionaries through the primary client. Searches, item lookups
 * and document fetches go through ItemSearchApi on the secondary client. Each call wraps its
 * outcome in an ApiResult whose status is 0 on success, a server code, or 11 when a response could
 * not be parsed. Most calls give ItemSearchApi the session string kept in state and save back the
 * one it returns, so successive calls share a server session.
 */
package app.torvilix;

import android.text.TextUtils;

import cloud.garrobex.Account2;
import cloud.garrobex.AuthToken;
import cloud.garrobex.ClientPair;
import cloud.garrobex.DictionaryEntry;
import cloud.garrobex.DictionaryIndex;
import cloud.garrobex.DictionaryService;
import cloud.garrobex.ShareSettings;

import app.net.ApiResult;

import com.taltero.mobile.core.cloud.CloudLicenseChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public final class SearchClient {
	
	/**
	 * Supplies the variant spellings of a category for the single search target that
	 * searchKeywords builds.
	 */
	private final TextVariants converter;
	private ClientPair session;
	private HtmlRenderer renderer;
	/**
	 * Only its password slot is used, to carry the ItemSearchApi session string from one call to
	 * the next.
	 */
	private Account2 state;
	
	public SearchClient(ShareSettings primaryClient, ShareSettings secondaryClient) {
		converter = new TextVariants();
		session = new ClientPair(primaryClient, secondaryClient);
		// If building the renderer throws, it stays null, and each rendering method retries the
		// construction before use.
		try {
			this.renderer = new HtmlRenderer(session.getSecondaryClient().getHost());
		} catch (Exception e) {
			this.renderer = null;
		}
		this.state = new Account2();
	}

	public ApiResult fetchTorvilixList() {
		ArrayList list = new ArrayList();	
		AuthToken token = CloudLicenseChecker.getInstance().getAuthToken();
		ApiResult res = new DictionaryService(session.getPrimaryClient(), token).getIndexForApp("torvilix");
		// A nonzero status returns at once with a ListResult holding code 0 and a null list; the
		// real code is in the ApiResult.
		int code = (Integer) res.status;
		if (code != 0) {
			ListResult result = new ListResult(0, null);
			return new ApiResult(code, result);
		}

		for (DictionaryEntry entry : (ArrayList<DictionaryEntry>) ((DictionaryIndex) res.value).getEntries()) {
			list.add(entry);
		}
		
		ListResult result = new ListResult(0, list);
		return new ApiResult(code, result);
	}
	
	/**
	 * Fetches one page of items matching key, then one document per item for its section, cid and
	 * keyword, and builds a SearchItem for each. Any exception while parsing or fetching gives
	 * code 11 and an empty page, and partial results are discarded.
	 */
	public ApiResult searchPartial(String key, String category, int start) {
		// 11: the response could not be parsed
		int code = 11;
		int total = -1;
		int current = 0;
		
		ArrayList words = new ArrayList();
		ArrayList partials = new ArrayList();
		ArrayList sections = new ArrayList();
		ArrayList cids = new ArrayList();
		ArrayList links = new ArrayList();
		
		ArrayList page = new ArrayList();
		String baseUrl = new String("");
		int count = 0;
		
		ItemSearchApi api = new ItemSearchApi(session.getSecondaryClient());
		// The stored session goes in before the request and the updated one is saved right after
		// it, so the next call continues the same session.
		api.setSession(this.state.getPassword());
		AuthToken token = CloudLicenseChecker.getInstance().getAuthToken();
		ApiResult res = api.registerItem(token.getToken(), key, start);
		this.state.setPassword(api.getSession());
		PageParser parser = new PageParser();
		ResultInfoParser info = new ResultInfoParser();
		// The do/while(false) only gives the catch a break target; the body runs once.
		do {
			try {
				parser.parse((String) res.value);
				baseUrl = parser.getBaseUrl();
				count = parser.getCount();
				current = parser.getCurrentPage();
				total = parser.getTotal();
				
				// The lists stay aligned by index: each pass adds exactly one entry to words,
				// sections, cids, partials and links.
				for (int i = 0; i < count; i++) {
					words.add(parser.getTitle(i));
					String url = parser.getUrl(i);
					ApiResult result = api.fetchDocument(url);
					info.parse((String) result.value);
					sections.add(info.getSection());
					cids.add(info.getCid());
					partials.add(info.getKeyword());
					links.add(parser.getRefs(i));
				}
				code = 0;
			} catch (Exception e){
				code = 11;
				break;
			}
		} while (false);
		
		if (code == 0) {
			for (int i = 0; i < count; i++) {
				SearchItem item = new SearchItem(key, (String)words.get(i), (String)partials.get(i), (String)sections.get(i), (String)cids.get(i), category, (Map)links.get(i), baseUrl, "", 0);
				page.add(item);
			}
		}
		
		PageResult result = new PageResult(current, total, page);
		return new ApiResult(code, result);
	}

	/**
	 * Fetches the document of an already listed item and renders its body with the item's refs and
	 * base URL, without using the stored session. The code is the fetch status unless parsing or
	 * rendering throws, which sets 11.
	 */
	public ApiResult fetchPartialResult(SearchItem item) {
		String body = "";
		String title = item.getTitle();
		String category = item.getSection();
		String link = item.getUrl();
		String baseUrl = item.getBaseUrl();

		ItemSearchApi api = new ItemSearchApi(session.getSecondaryClient());
		ApiResult res = api.fetchDocument(link);		
		ResultInfoParser parser = new ResultInfoParser();
		int code = (Integer) res.status;
		String cid = "";
		String keyword = "";
		do {
			try {
				parser.parse((String) res.value);
				if (this.renderer == null) {
					this.renderer = new HtmlRenderer(session.getSecondaryClient().getHost());
				}
				keyword = parser.getKeyword();
				cid = parser.getCid();
				body = this.renderer.renderPage(baseUrl, parser.getSection(), item.getRefs(), cid, category);
			} catch (Exception e) {
				code = 11;
			}
		} while (false);
		// Id, title and category come from the input item. Keyword, body and cid are the fetched
		// values, or "" if an exception came before they were set.
		SearchItem result = new SearchItem(item.getId(), title, keyword, body, cid, category);
		return new ApiResult(code, result);
	}

	/**
	 * Registers a reference from item to category, reads the resulting item and its document, and
	 * renders the page body. The returned item's last argument records whether the document had a
	 * keyword.
	 */
	public ApiResult fetchItemDetail(SearchItem item, String category) {
		String baseUrl = "";
		String body = "";
		String title = "";
		String keyword = "";
		String cid = "";
		String section = item.getSection();
		
		ItemSearchApi api = new ItemSearchApi(session.getSecondaryClient());
		api.setSession(this.state.getPassword());
		AuthToken token = CloudLicenseChecker.getInstance().getAuthToken();	
		ApiResult res = api.registerRef(token.getToken(), item.getId(), item.getCategory(), category);
		this.state.setPassword(api.getSession());
		ItemParser parser = new ItemParser();
		ResultInfoParser info = new ResultInfoParser();
		int code = (Integer) res.status;
		do {
			try {
				parser.parse((String) res.value);
				baseUrl = parser.getBaseUrl();
				title = parser.getTitle();
				String url = parser.getUrl();
				ApiResult result = api.fetchDocument(url);				
				info.parse((String) result.value);
				if (this.renderer == null) {
					this.renderer = new HtmlRenderer(session.getSecondaryClient().getHost());
				}
				body = this.renderer.renderPage(baseUrl, info.getSection(), parser.getRefs(), info.getCid(), section);
				keyword = info.getKeyword();
				cid  = info.getCid();
			} catch (Exception e) {
				code = 11;
			}
		} while (false);
		// A keyword such as "abc" gives flag 0; an empty keyword, including one left empty by an
		// exception, gives 1.
		boolean useProxy = true;
		if (TextUtils.isEmpty(keyword)) {
			useProxy = true;	
		} else {
			useProxy = false;
		}
		SearchItem result = new SearchItem(item.getId(), title, keyword, body, cid, item.getSection(), null, "", "", useProxy?1:0);
		return new ApiResult(code, result);
	}

	/**
	 * For each key in list, asks the server whether category matches, with one target built from
	 * category and its variants. It returns a map from each key whose result and search status are
	 * both OK to its data. It returns null when nothing matches, the request fails, or parsing
	 * fails with code 11.
	 */
	public ApiResult searchKeywords(String category, ArrayList list) {
		ArrayList variants;

		ItemSearchApi api = new ItemSearchApi(session.getSecondaryClient());
		api.setSession(this.state.getPassword());

		ArrayList targets = new ArrayList();
		variants = converter.variants(category);
		Bunsetu b = new Bunsetu(category, "", variants, "");
		targets.add(b);

		AuthToken token = CloudLicenseChecker.getInstance().getAuthToken();	
		ApiResult res = api.search(token.getToken(), list, 0, category, targets);
		this.state.setPassword(api.getSession());
		
		int code = (Integer) res.status;
		if (code != 0) {
			return new ApiResult(code, null);
		}
		targets.clear();
		StatusResponse status = new StatusResponse();
		try {
			status.parse((String) res.value, list);
			HashMap<String, String> result = new HashMap<String, String>();			
			for (Iterator<String> it = list.iterator(); it.hasNext(); ) {
				String key = it.next();
				// getSearchStatus must run before getData, because it is what caches the page
				// holding the data.
				if (status.isOk(key) && status.getSearchStatus(key).equals("OK")) {
					result.put(key, status.getData(key));	
				}
			}
			if (!result.isEmpty()) {
				return new ApiResult(code, result);
			} else {
				return new ApiResult(code, null);
			}
		} catch (JSONException e) {
			code = 11;
			return new ApiResult(code, null);
		}
	}
	
	/**
	 * Looks up source's keyword in source's section, then fetches the result page at start and
	 * builds an HTML list of matching headwords. Each listed item is also put into map under the
	 * same id used as its link href. When no match id is found, a short no-match page is returned
	 * with code 0.
	 */
	public ApiResult searchHtmlPage(SearchItem source, int start, HashMap map) {
		ItemSearchApi api = new ItemSearchApi(session.getSecondaryClient());
		api.setSession(this.state.getPassword());
		
		String category = source.getKeyword();
		String key = source.getTitle();

		ArrayList list = new ArrayList();
		String section = source.getSection();
		list.add(section);
		ArrayList bunsetu = new ArrayList();
		
		String token = CloudLicenseChecker.getInstance().getAuthToken().getToken();	
		ApiResult res = api.search(token, list, 1, category, bunsetu);
		int code = (Integer) res.status;
		if (code != 0) {
			return new ApiResult(code, null);
		}
		StatusResponse response = new StatusResponse();
		try {
			response.parse((String) res.value, list);
			String id = "";
			if (response.isOk(section) && response.getSearchStatus(section).equals("OK")) {
				id = response.getData(section);	
			}		
			// An empty id covers both a status that is not OK and a missing data field.
			if (TextUtils.isEmpty(id)) {
				String error = "<html><head><title>ATOKクラウド辞典検索</title></head><body><font color=\"#cccccc\">「";
				error += TextUtils.htmlEncode(category);
				error += "」と一致する語は見つかりませんでした。";
				error += "</font></body></html>";
				SearchItem item = new SearchItem("", "", "", error, "", "", null, "", "", 1);
				return new ApiResult(code, item);				
			}
			res = api.registerItem(token, id, start);
			this.state.setPassword(api.getSession());
			PageParser parser = new PageParser();
			parser.parse((String) res.value);
			
			int count = parser.getCount();
			int current = parser.getCurrentPage();
			int total = parser.getTotal();
			int size = parser.getSize();
			String baseUrl = parser.getBaseUrl();
			
			ArrayList words = new ArrayList();
			ArrayList ids = new ArrayList();
			
			for (int i = 0; i < count; i++) {
				String word = parser.getTitle(i);
				String link = parser.getId(i);
				words.add(word);
				ids.add(link);
				Map refs = parser.getRefs(i);
				String url = parser.getUrl(i);
				map.put(link, new SearchItem(id, word, category, "", link, section, refs, baseUrl, url, 0));
			}
			
			String htmlPage = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html lang=\"ja\"><head><meta http-equiv=\"X-UA-Compatible\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><link rel=\"stylesheet\" href=\"https://"
					+ session.getSecondaryClient().getHost()
					+ "/template/android/"
					+ TextUtils.htmlEncode(section)
					+ ".css\"";
			htmlPage +=	"></head><body xmlns=\"http://www.w3.org/1999/xhtml\">";
			htmlPage += "<div id=\"container\">";
			htmlPage +=	"<h1 class=\"title\">";
			htmlPage += "「"+ TextUtils.htmlEncode(category) +"」を含む見出し語の検索結果</h1>";
			htmlPage += "<div id=\"resultarea\">";
			for (int i = 0; i < words.size(); i++) {
				htmlPage += "<div class=\"result\"><a data-torvilix=\"item\" href=\"" + TextUtils.htmlEncode((String) ids.get(i)) + "#partial" +  "\">";
				htmlPage +=	"<span class=\"partial_title\">" + TextUtils.htmlEncode((String) words.get(i)) + "</span></a></div>";
				
			}
			htmlPage += "</div><br>";

			// last is the one-based position of the final shown hit, capped at total; with current
			// 20, size 10 and total 25, last is 25 and the label reads "21 - 25 / 25".
			int last = current+size;
			if (last > total) {
				last = total;
			}
			
			// The paging bar appears only when there are more hits than one page holds. The
			// previous link shows unless current is 0, and the next link shows unless the last hit
			// is already on this page.
			if (total > size) {
				htmlPage += "<div class=\"page\"><div class=\"page_contents\">";
				if (current != 0) {
					htmlPage += "<a target=\"_blank\" href=\"partial#back\"><span class=\"prev_p\"></span></a>";
				} else {
					htmlPage +=	"<span class=\"prev_n\"></span>";
				}
				htmlPage += "<p>"+String.valueOf((current+1))+" - "+String.valueOf(last)+" / "+String.valueOf(total)+" 件" + "</p>";
				
				if (total != last) {
					htmlPage += "<a target=\"_blank\" href=\"" + String.valueOf((start+1)) + "#next" + "\">";
					htmlPage +=	"<span class=\"next_p\"></span>";
					htmlPage +=	"</a></div></div>";
				} else {
					htmlPage +=	"<span class=\"next_n\"></span>";
					htmlPage += "</a></div></div>";
				}
			}
			htmlPage += "</div></body></html>";
			SearchItem item = new SearchItem(id, key, category, htmlPage, source.getCategory(), section, null, source.getBaseUrl(), "", 1);
			return new ApiResult(code, item);
		} catch (JSONException e) {
			code = 11;
			return new ApiResult(code, null);
		}
	}

	/**
	 * Renders HTML from fields already stored on source. The code is 0 on success, or 11 if
	 * creating the renderer or rendering throws, in which case the body is empty.
	 */
	public ApiResult renderHtml(SearchItem source){
		String pageData = "";
		int code = 11;
		try {
			if (this.renderer == null) {
				this.renderer = new HtmlRenderer(session.getSecondaryClient().getHost());
			}
			pageData = this.renderer.renderPage(source.getBaseUrl(), source.getItemTitle(), source.getRefs(), source.getCategory(),source.getSection());
			code = 0;
		} catch (Exception e){
			code = 11;
		}
		
		SearchItem result = new SearchItem(source.getId(), source.getTitle(), source.getKeyword(), pageData, source.getCategory(), source.getSection());
		return new ApiResult(code, result);
	}
}
