package app.torvilix;

import java.util.Map;

import torvilix.TorviLixItem;

/**
 * One dictionary-search item: a hit of the word search, a detail page or a rendered page, with the
 * links (refs) the page holds and where its documents are fetched from. As a TorviLixItem it is
 * listed in the candidate information popup: its title, its body and its section (dictionary).
 */
public final class SearchItem extends TorviLixItem {
    private final String id;
    private final String keyword;
    private final String body;
    private final String category;
    private final String section;
    private final Map refs;
    private final String baseUrl;
    private final String url;
    private final int flag;

    public SearchItem(String id, String title, String keyword, String body, String category, String section, Map refs, String baseUrl, String url, int flag) {
        super(title, body, section);
        this.id = id;
        this.keyword = keyword;
        this.body = body;
        this.category = category;
        this.section = section;
        this.refs = refs;
        this.baseUrl = baseUrl;
        this.url = url;
        this.flag = flag;
    }

    public SearchItem(String id, String title, String keyword, String body, String category, String section) {
        this(id, title, keyword, body, category, section, null, "", "", 0);
    }

    public String getId() { return id; }
    public String getItemTitle() { return body; }
    public String getKeyword() { return keyword; }
    public String getBody() { return body; }
    public String getCategory() { return category; }
    public String getSection() { return section; }
    public Map getRefs() { return refs; }
    public String getBaseUrl() { return baseUrl; }
    public String getUrl() { return url; }
    public int getFlag() { return flag; }
}
