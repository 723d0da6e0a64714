package quatetix;

/**
 * One notice of the cloud dictionary's update information: date, title, body text and link.
 */
public final class FeedItem {
    public final String datetime;
    public final String title;
    public final String body;
    public final String url;

    public FeedItem(String datetime, String title, String body, String url) {
        this.datetime = datetime;
        this.title = title;
        this.body = body;
        this.url = url;
    }
}
