package feed.reader.app.database.migration;

/**
 * A feed stored by the first version of the database: its name, feed address and web site.
 */
public class FeedSource {

    private final String name;
    private final String url;
    private final String link;

    public FeedSource(String name, String url, String link) {
        this.name = name;
        this.url = url;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getLink() {
        return link;
    }
}
