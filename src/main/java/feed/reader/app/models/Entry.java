/*
 * A holder for one article's values. The nine-argument constructor takes the full content of an
 * article. The five-argument one takes only the title, address and the two flags. Author, date,
 * image, content and excerpt have no setters, so they are fixed once the object is built.
 */
package feed.reader.app.models;

/**
 * An article of a feed: a row of the {@code entries} table.
 */
public class Entry {

    private int id;
    private int feedId;
    private String title;
    private String author;
    private String date;
    private long dateMillis;
    private String url;
    private String imageUrl;
    private String content;
    private String excerpt;
    /**
     * Defaults to true, so an entry made with the nine-argument constructor counts as unread and
     * not bookmarked.
     */
    private boolean unread = true;
    private boolean bookmark;

    public Entry() {
    }

    /**
     * Leaves id at 0, unread at true and bookmark at false.
     */
    public Entry(int feedId, String title, String author, String date, long dateMillis, String url, String imageUrl, String content, String excerpt) {
        this.feedId = feedId;
        this.title = title;
        this.author = author;
        this.date = date;
        this.dateMillis = dateMillis;
        this.url = url;
        this.imageUrl = imageUrl;
        this.content = content;
        this.excerpt = excerpt;
    }

    /**
     * Leaves author, date, image, content and excerpt null and dateMillis 0, so callers of the
     * getters must handle these empty values.
     */
    public Entry(int feedId, String title, String url, boolean unread, boolean bookmark) {
        this.feedId = feedId;
        this.title = title;
        this.url = url;
        this.unread = unread;
        this.bookmark = bookmark;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFeedId() {
        return feedId;
    }

    public void setFeedId(int feedId) {
        this.feedId = feedId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public String getDate() {
        return date;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getContent() {
        return content;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isBookmarked() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }
}
