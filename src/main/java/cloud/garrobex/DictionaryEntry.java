/*
 * Value object for one dictionary in an index response. It carries a result code, text fields,
 * priority, count, a learnable flag and a position chosen from three constants. The constructors
 * differ in how much the caller supplies. Unsupplied values default to empty strings, priority and
 * count 0, learnable true and POSITION_DEFAULT. Only priority and result code can change after
 * construction.
 */
package cloud.garrobex;

public final class DictionaryEntry {
    private String copyright;
    private String description;
    private int position;
    private String id;
    private int count;
    private int priority;
    private String title;
    private String url;
    private int resultCode;
    private boolean learnable;
    public static int POSITION_TOP = 0;
    public static int POSITION_BOTTOM = 1;
    public static int POSITION_DEFAULT = 2;

    /**
     * Used by DictionaryService.parseIndex for NOT_FOUND items (code 1), which carry only an id.
     */
    public DictionaryEntry(int resultCode, String id) {
        this.resultCode = resultCode;
        this.id = id;
        this.title = "";
        this.description = "";
        this.copyright = "";
        this.url = "";
        this.priority = 0;
        this.count = 0;
        this.learnable = true;
        this.position = POSITION_DEFAULT;
    }

    /**
     * Used by parseIndex for indexes whose key is not "clouddic", which have no count, learn or
     * force fields.
     */
    public DictionaryEntry(int resultCode, String id, String title, String description, String copyright, String url, int priority) {
        this.resultCode = resultCode;
        this.id = id;
        this.title = title;
        this.description = description;
        this.copyright = copyright;
        this.url = url;
        this.priority = priority;
        this.count = 0;
        this.learnable = true;
        this.position = POSITION_DEFAULT;
    }

    /**
     * Maps the position name case-sensitively: "top" gives POSITION_TOP and "bottom" gives
     * POSITION_BOTTOM. Any other value, null included, gives POSITION_DEFAULT.
     */
    public DictionaryEntry(int resultCode, String id, String title, String description, String copyright, String url, int priority, int count, boolean learnable, String positionName) {
        this.resultCode = resultCode;
        this.id = id;
        this.title = title;
        this.description = description;
        this.copyright = copyright;
        this.url = url;
        this.priority = priority;
        this.count = count;
        this.learnable = learnable;
        if ("top".equals(positionName)) {
            this.position = POSITION_TOP;
        } else if ("bottom".equals(positionName)) {
            this.position = POSITION_BOTTOM;
        } else {
            this.position = POSITION_DEFAULT;
        }
    }

    /**
     * Takes the id first and an already-resolved position number, which is stored without a range
     * check.
     */
    public DictionaryEntry(String id, int resultCode, String title, String description, String copyright, String url, int priority, int count, boolean learnable, int position) {
        this.id = id;
        this.resultCode = resultCode;
        this.title = title;
        this.description = description;
        this.copyright = copyright;
        this.url = url;
        this.priority = priority;
        this.count = count;
        this.learnable = learnable;
        this.position = position;
    }

    public String getCopyright() {
        return this.copyright;
    }

    public String getDescription() {
        return this.description;
    }

    public int getPosition() {
        return this.position;
    }

    public String getId() {
        return this.id;
    }

    public int getCount() {
        return this.count;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public boolean isLearnable() {
        return this.learnable;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
