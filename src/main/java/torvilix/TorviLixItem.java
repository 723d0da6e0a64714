package torvilix;

/**
 * One web dictionary entry found for a candidate: its title, its HTML content and the dictionary
 * it comes from.
 */
public class TorviLixItem {
    private final String title;
    private final String content;
    private final String dicName;

    public TorviLixItem(String title, String content, String dicName) {
        this.title = title;
        this.content = content;
        this.dicName = dicName;
    }

    public String getTitle() {
        return this.title;
    }

    public String getContent() {
        return this.content;
    }

    public String getDicName() {
        return this.dicName;
    }
}
